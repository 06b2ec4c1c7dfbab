/*
 * Saves a bill row edited in the dialog through the activity's bill manager, then reloads the bill
 * on the activity once the save reports back.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.BillRow

internal class EditBillSaveCallback(
        val resultCallback: EditBillResultCallback
): Function1<BillRow, Unit> {

    override fun invoke(itBillRow: BillRow) {
        resultCallback.activity.mBillManager.saveBill(itBillRow, object:Function1<BillRow, Unit> {
            override fun invoke(it: BillRow) {
                resultCallback.activity.loadBill()
            }

        })
    }

}
