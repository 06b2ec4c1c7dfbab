/*
 * Runnable that dismisses the held SweetAlertDialog with animation when run.
 */
package com.dradalio.posmojo.ui

import cn.pedant.SweetAlert.SweetAlertDialog

internal class MainActivityOnActivityResultDismiss8(val dialog: SweetAlertDialog) : Runnable {
    override fun run() = dialog.dismissWithAnimation()
}
