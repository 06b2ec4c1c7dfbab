/*
 * Dialog confirm listener that closes the dialog, shows loading and saves the section bill, then
 * lets MainActivityOnSectionChangeSelect switch to the stored position.
 */
package com.dradalio.posmojo.ui

import cn.pedant.SweetAlert.SweetAlertDialog

internal class MainActivityOnSectionChangeClick(val activity: MainActivity, val position: Int) : SweetAlertDialog.OnSweetClickListener {
    override fun onClick(dialog: SweetAlertDialog) {
        dialog.dismiss()
        activity.showLoading()
        activity.mBillManager.saveSectionBill(MainActivityOnSectionChangeSelect(this))
    }
}
