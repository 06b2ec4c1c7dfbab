/*
 * When invoked, hides the loading state and, if the bill manager holds a bill, opens the input
 * dialog on that bill's row, with saves going to EditBillSaveCallback.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.BillItemRow

internal class EditBillResultCallback(
        val activity: CheckoutActivity
): Function2<Boolean, ArrayList<BillItemRow>, Unit> {

    /**
     * Neither the flag nor the list is read.
     */
    override fun invoke(success: Boolean, result: ArrayList<BillItemRow>) {
        activity.hideLoading()
        val holder = activity.mBillManager.billHolder
        if (holder != null) {
            activity.mDialogInputBill.show(holder.billRow, activity.appSetting, EditBillSaveCallback(this))
        }
    }

}
