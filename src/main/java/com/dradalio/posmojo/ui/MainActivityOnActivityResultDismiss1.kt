/*
 * A Runnable wrapper that closes the given SweetAlertDialog with its dismiss animation when run.
 */
package com.dradalio.posmojo.ui

import cn.pedant.SweetAlert.SweetAlertDialog

internal class MainActivityOnActivityResultDismiss1(val dialog: SweetAlertDialog) : Runnable {
    override fun run() {
        dialog.dismissWithAnimation()
    }
}
