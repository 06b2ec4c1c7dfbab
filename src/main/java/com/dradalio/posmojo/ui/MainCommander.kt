/*
 * Implements MainContract.Commander by forwarding each request to the MainActivity it wraps,
 * keeping no state beyond that reference. Several methods read the open bill through
 * activity.mBillManager, so a bill must be loaded first. Callback-style queries pass their results
 * through unchanged.
 */
package com.dradalio.posmojo.ui

import android.content.Context
import com.dradalio.base.doVibrateShort
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.ProductRow
import kotlin.math.ceil

class MainCommander(private val activity: MainActivity) : MainContract.Commander {

    override fun deleteItemAll() {
        // Vibrates and shows loading before the deletion starts so the user gets feedback first;
        // this method never hides the indicator itself.
        activity.doVibrateShort()
        activity.showLoading()
        activity.deleteItemAll()
    }

    override fun scanProduct() {
        activity.startCashierScanBarcodeActivity(false)
    }

    override fun scanProductOther() {
        activity.startCashierScanBarcodeActivity(true)
    }

    /**
     * Throws if no bill holder is loaded or its row has no id.
     */
    override fun getBillId() = activity.mBillManager.billHolder!!.billRow.id!!

    override fun addItem(billItemRow: BillItemRow) {
        activity.addBillItem(billItemRow)
    }

    override fun editItemByProduct(productRow: ProductRow) {
        // Opens the edit dialog only for the first current row whose product_id matches and whose
        // qty is above zero. No match, or a qty of 0 or less, does nothing, and a null qty throws.
        activity.mBillManager.getCurrentBillItemRows().firstOrNull { it.data.product_id == productRow.id }?.let {
            if (it.data.qty!! > 0) {
                activity.showEditItemDialog(it) {
                }
            }
        }
    }

    override fun addItemByPrice(context: Context, price: Double, function: () -> Unit) {
        // Capital is the branch's cost percentage of the price, rounded up: 70 percent of 45 gives
        // 31.5, stored as 32.0.
        val capital = ceil(activity.appSetting.branchPercentOfCost * price / 100)

        // Requires an open bill with an id. The caller's function runs from the add dialog's
        // callback, not immediately.
        activity.showAddItemDialog(BillItemRow.createQuickSale(context.getString(R.string.general_product), activity.mBillManager.billHolder!!.billRow.id!!, price, capital)) {
            function()
        }
    }

    override fun isOnOtherBranchMode() = activity.isOnOtherBranchMode()

    override fun fastAddBill() {
        activity.fastAddBill()
    }

    override fun findAll(function: (ArrayList<ProductRow>) -> Unit) {
        activity.findAllVisibleOnPos { function(it) }
    }

    override fun getCurrentHmsTime() = activity.mBillManager.getCurrentHmsTime()

    override fun isEnoughQty(productId: String, stockCount: Double?, cutCount: Double, function: (Boolean) -> Unit) {
        activity.isEnoughQty(productId, stockCount, cutCount) { function(it) }
    }
}
