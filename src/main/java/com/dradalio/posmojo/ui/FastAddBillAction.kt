/*
 * Fetches the branch's next customer number, shows the bill dialog prefilled with a new Bill for
 * the current user, a random color and a label carrying that number, then on confirm increments
 * the counter, saves the bill, makes it current and reloads.
 */
package com.dradalio.posmojo.ui

import com.dradalio.libs.getRandomColorCode
import com.dradalio.posmojo.firebase.pojo.Bill
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.BillRow

internal class FastAddBillAction(
    private val activity: MainActivity
) : (Boolean, ArrayList<BillItemRow>) -> Unit {

    override fun invoke(isSuccess: Boolean, items: ArrayList<BillItemRow>) {
        activity.hideLoading()

        // Requires currentUserRow and its id to be non-null, else the !! throws inside this
        // callback.
        activity.mBranchService
            .getNextCustomerNumber(activity.appSetting.branchId) { nextCustomerNumber ->

                activity.mDialogInputBill
                    .show(
                        bill = BillRow(
                            null,
                            Bill.getInstanceNew(
                                activity.currentUserRow!!.id!!,
                                activity.currentUserRow!!.data.displayName,
                                getRandomColorCode(),
                                "\u0e25\u0e39\u0e01\u0e04\u0e49\u0e32 #" + nextCustomerNumber
                            )
                        ),
                        setting = activity.appSetting
                    ) { row ->
                        activity.mBranchService
                            .plusNextCustomerNumber(activity.appSetting.branchId) {

                                // The bill is saved only after the counter increment completes;
                                // savedBillRow.id becomes billIdCurrent.
                                activity.mBillService
                                    .save(row) { savedBillRow ->
                                        activity.appSetting.billIdCurrent = savedBillRow.id
                                        activity.loadBill()
                                    }
                            }
                    }
            }
    }
}
