/*
 * Begins a receipt print on every printer agent: each, by index, gets a waitForCanPrint call with
 * a ReceiptMakeCallback, which makes the receipt with the template command of the same index and
 * then prints it; with no agents nothing is registered, so hideLoading and function are never
 * reached through this chain.
 */
package com.dradalio.posmojo.ui

import com.dradalio.libs.Receipt

import org.jetbrains.anko.AnkoAsyncContext

internal class PrintReceiptWaitLambda(
        val activity: CheckoutActivity,

        val receipt: Receipt,

        val toKickCashDrawer: Boolean,

        val disconnectOnFinish: Boolean,

        val function: () -> kotlin.Unit) : Function1<AnkoAsyncContext<CheckoutActivity>, Unit> {

    override fun invoke(asyncContext: AnkoAsyncContext<CheckoutActivity>) {
        activity.printerAgents.forEachIndexed { index, printerAgent ->
            printerAgent.waitForCanPrint(ReceiptMakeCallback(index, this, asyncContext))
        }
    }

}
