package com.dradalio.posmojo.ui

import com.dradalio.libs.posprinterservice.TemplateCommand

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ReceiptMakeCallback(
        val index: Int,
        val waitLambda: PrintReceiptWaitLambda,
        val asyncContext: AnkoAsyncContext<CheckoutActivity>) : Function1<Boolean, Unit> {

    override fun invoke(success: Boolean) {
        // Uses the template at this printer's index, so templateCommands needs an entry for every
        // printer agent.
        if (success) {
            waitLambda.activity.templateCommands[index]
                    .makeReceipt(waitLambda.receipt, ReceiptPrintJobLambda(this))
        } else {
            // On failure, only the last index hides the loading state and invokes the completion
            // function, on the UI thread.
            if (index == waitLambda.activity.printerAgents.size-1) {
                asyncContext.uiThread {
                    waitLambda.activity.hideLoading()
                    waitLambda.function.invoke()
                }
            }
        }
    }

}
