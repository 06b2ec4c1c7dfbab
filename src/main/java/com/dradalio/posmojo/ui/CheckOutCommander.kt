/*
 * Implements the checkout Commander by forwarding each call to the CheckoutActivity it was built
 * with. This lets code that holds only the contract drive checkout without referencing the
 * activity directly. It keeps no state of its own. Most calls go to an activity method of the same
 * name, but a few are mapped to differently named ones.
 */
package com.dradalio.posmojo.ui

import android.graphics.Bitmap

import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.models.BillSubmitParams

class CheckOutCommander(private val activity: CheckoutActivity) : CheckOutContract.Commander {
    override fun cancelPayWindow() {
        // Cancelling the pay window maps to the activity closing its child window.
        activity.closeChildWindow()
    }

    override fun copyBillText(billSubmitParams: BillSubmitParams) {
        activity.copyBillText(billSubmitParams)
    }

    override fun shareBillImage(billSubmitParams: BillSubmitParams) {
        activity.shareBillImage(billSubmitParams)
    }

    override fun printReceipt(billSubmitParams: BillSubmitParams) {
        activity.printReceipt(billSubmitParams)
    }

    override fun printOrderPaper(billSubmitParams: BillSubmitParams) {
        activity.printOrderPaper(billSubmitParams)
    }

    override fun onBackClick() {
        // Going back finishes the activity through its synchronous OK-result path.
        activity.finishResultOkSync()
    }

    override fun doPay() {
        activity.doPay()
    }

    override fun doPayOther() {
        activity.doPayOther()
    }

    override fun updateIgnorePrint(b: Boolean) {
        activity.updateIgnorePrint(b)
    }

    override fun printBitmapQrCode(b: Bitmap) {
        activity.printBitmapQrCode(b)
    }

    override fun submitPay(toKickCashDrawer: Boolean, billSubmitParams: BillSubmitParams) {
        activity.submitPay(toKickCashDrawer, billSubmitParams)
    }

    override fun doPayCash() {
        activity.doPayCash()
    }

    override fun doPayQrCode() {
        activity.doPayQrCode()
    }

    override fun showLoading() {
        activity.showLoading()
    }

    override fun hideLoading() {
        activity.hideLoading()
    }

    override fun sayAmount(str: String) {
        // The amount text is handed to the activity's voice action.
        activity.actionVoice(str)
    }


    override fun updateBillItem(billItemRowOld: BillItemRow, billItemRowNew: BillItemRow) {
        // Bill item updates go to the activity's update path for normal items, passing both the
        // old row and its replacement.
        activity.updateNormalBillItem(billItemRowOld, billItemRowNew)
    }

    override fun isOnOtherBranchMode(): Boolean {
        return activity.isOnOtherBranchMode()
    }

    override fun startPromotionInfoActivity() {
        activity.startPromotionInfoActivity()
    }


}
