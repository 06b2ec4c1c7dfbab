/*
 * On the dialog's click, closes the dialog and shows loading, then saves the section bill;
 * CheckOutBistroSaveCallback continues from there.
 */
package com.dradalio.posmojo.ui

import cn.pedant.SweetAlert.SweetAlertDialog

internal class CheckOutBistroClickListener(val activity: MainActivity) : SweetAlertDialog.OnSweetClickListener  {
    override fun onClick(dialog: SweetAlertDialog?) {
        dialog!!.dismiss()
        activity.showLoading()
        activity.mBillManager.saveSectionBill(CheckOutBistroSaveCallback(this))
    }
}
