/*
 * Declares two interfaces used during checkout. Commander covers the back action, the payment
 * options, printing, sharing, loading, voice, bill item updates and the branch-mode query;
 * CheckOutCommander implements it by forwarding to CheckoutActivity. ParentWorker shares the
 * payment, print and share calls, and adds closeChildWindow and updateUi.
 */
package com.dradalio.posmojo.ui

import android.graphics.Bitmap

import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.models.BillSubmitParams

interface CheckOutContract {
    interface ParentWorker {
        fun copyBillText(billSubmitParams: BillSubmitParams)
        fun shareBillImage(billSubmitParams: BillSubmitParams)
        fun printReceipt(billSubmitParams: BillSubmitParams)
        fun printOrderPaper(billSubmitParams: BillSubmitParams)
        fun doPay()
        fun doPayOther()
        fun doPayCash()
        fun doPayQrCode()
        fun closeChildWindow()
        fun updateIgnorePrint(b: Boolean)
        fun updateUi()
        fun printBitmapQrCode(b: Bitmap)
        /**
         * The flag tells the implementer whether to open the cash drawer along with submitting the
         * bill.
         */
        fun submitPay(toKickCashDrawer:Boolean,billSubmitParams: BillSubmitParams)



    }

    interface Commander {
        fun onBackClick()
        fun doPay()
        fun doPayCash()
        fun doPayQrCode()
        fun doPayOther()
        fun printReceipt(billSubmitParams: BillSubmitParams)
        fun printOrderPaper(billSubmitParams: BillSubmitParams)
        fun copyBillText(billSubmitParams: BillSubmitParams)
        fun shareBillImage(billSubmitParams: BillSubmitParams)
        fun showLoading()
        fun hideLoading()
        fun sayAmount(str: String)
        fun updateIgnorePrint(b: Boolean)

        /**
         * Receives both the existing row and its replacement, so the implementer can find and swap
         * the old entry.
         */
        fun updateBillItem(billItemRowOld: BillItemRow, billItemRowNew: BillItemRow)
        fun isOnOtherBranchMode(): Boolean
        fun startPromotionInfoActivity()
        fun printBitmapQrCode(b: Bitmap)
        fun submitPay(toKickCashDrawer:Boolean,billSubmitParams: BillSubmitParams)
        fun cancelPayWindow()
    }
}
