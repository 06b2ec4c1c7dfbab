/*
 * Given an Anko async context, each printer agent, by index, gets a waitForCanPrint call with a
 * PrintOrderPaperPrinterStep holding its index, this object and the context; the print options and
 * completion function stay on this object for those steps to reach.
 */
package com.dradalio.posmojo.ui

import com.dradalio.libs.OrderPaper

import org.jetbrains.anko.AnkoAsyncContext

internal class PrintOrderPaperWaitLambda(
        val activity: CheckoutActivity,

        val orderPaper: OrderPaper,

        val toKickCashDrawer: Boolean,

        val disconnectOnFinish: Boolean,

        val function: () -> kotlin.Unit) : Function1<AnkoAsyncContext<CheckoutActivity>, Unit> {

    override fun invoke(asyncContext: AnkoAsyncContext<CheckoutActivity>) {
        activity.printerAgents.forEachIndexed { index, printerAgent ->
            printerAgent.waitForCanPrint(PrintOrderPaperPrinterStep(index, this, asyncContext))
        }
    }

}
