/*
 * Hides loading, then edits the current bill in the input dialog, saves it and reloads; isSuccess
 * and items are not used.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.BillItemRow

internal class EditBillAction(
    private val activity: MainActivity
) : (Boolean, ArrayList<BillItemRow>) -> Unit {

    override fun invoke(isSuccess: Boolean, items: ArrayList<BillItemRow>) {
        activity.hideLoading()
        // Null billHolder means no dialog opens.
        activity.mBillManager.billHolder
            ?.let { billHolder ->
                activity.mDialogInputBill.show(billHolder.billRow, activity.appSetting) { itBillRow ->
                    activity.mBillManager.saveBill(itBillRow) {
                        activity.loadBill()
                    }
                }
            }

    }
}
