/*
 * On confirm, closes the delete dialog, shows loading and deletes row; when the service calls
 * back, loading hides and the activity finishes unsaved.
 */
package com.dradalio.posmojo.ui

import cn.pedant.SweetAlert.SweetAlertDialog

class DeleteConfirmListener(private val activity: ProductInputActivity) : SweetAlertDialog.OnSweetClickListener{
    override fun onClick(dialog: SweetAlertDialog?) {
        activity.deleteDialog.dismiss()
        activity.showLoading()
        activity.mProductService.delete(activity.row) {
            activity.hideLoading()
            activity.finishWithSaveChange(false)
        }
    }
}
