/*
 * Runs with the stored BillRow once a bill has been submitted. It clears the current bill id,
 * copies the row's checkout time into the submit params and asks the activity to print the
 * receipt. The activity finishes with an OK result only through the callback passed to
 * doPrintReceipt.
 */
package com.dradalio.posmojo.ui

import android.content.Intent
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.BillRow
import com.dradalio.posmojo.models.BillManager
import com.dradalio.posmojo.models.BillSubmitParams
import com.dradalio.posmojo.statics.PaymentMethod
import com.dradalio.posmojo.statics.QrPayType

internal class CheckoutSubmitPayLambda(
        val billHolder: BillManager.BillHolder?,
        val activity: CheckoutActivity,
        val billSubmitParams: BillSubmitParams,
        val toKickCashDrawer: Boolean
) : Function1<BillRow, Unit> {
    override fun invoke(billRow: BillRow) {
        activity.appSetting.billIdCurrent = null
        billSubmitParams.checkoutAt = billRow.data.checkout_at
        class SubmitPayDoneCallback : Function0<Unit> {
            override fun invoke() {
                // Cash is checked before QR type. A non-cash PromptPay QR payment gets its own
                // message, and every other case gets the remaining success text.
                val message = if (billRow.data.payment_method == PaymentMethod.cash)
                    activity.getString(R.string.successful_cash_payment)
                else if (billRow.data.payment_qr_pay_type == QrPayType.prompt_pay)
                    activity.getString(R.string.successful_prompt_pay)
                else activity.getString(R.string.successful_lugent_payment)
                val intent = Intent()
                intent.putExtra("result_pay", true)
                intent.putExtra("result_message", message)
                intent.putExtra("data_changed", true)
                activity.finishResultOk(intent)
            }
        }

        // billHolder is nullable but asserted here, so a null holder throws before printing
        // starts.
        activity.doPrintReceipt(toKickCashDrawer,
                true, billSubmitParams, billRow,
                billHolder!!.getGroupingBillItemRows(),
                SubmitPayDoneCallback())
    }
}
