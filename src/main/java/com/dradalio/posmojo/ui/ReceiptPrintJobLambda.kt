/*
 * Prints a made receipt on the printer agent whose index matches the template command that made
 * it, passing the cash-drawer and disconnect options and a done callback.
 */
package com.dradalio.posmojo.ui

internal class ReceiptPrintJobLambda(
        val makeCallback: ReceiptMakeCallback) : Function0<Unit> {

    override fun invoke() {
        makeCallback.waitLambda.activity.printerAgents[makeCallback.index]
                .printJob(
                        makeCallback.waitLambda.toKickCashDrawer,
                        makeCallback.waitLambda.disconnectOnFinish,
                        ReceiptPrintDoneCallback(this))
    }
}
