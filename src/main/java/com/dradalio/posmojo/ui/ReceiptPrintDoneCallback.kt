/*
 * Finishes one printer's receipt job; the success flag and message go unread, and the same debug
 * line is logged for every printer, whatever the outcome.
 */
package com.dradalio.posmojo.ui

import android.util.Log

import org.jetbrains.anko.uiThread

internal class ReceiptPrintDoneCallback(
        val printJobLambda: ReceiptPrintJobLambda) : Function2<Boolean, String, Unit> {

    override fun invoke(success: Boolean, message: String) {
        // Only the last printer closes the loading state and reports completion
        if (printJobLambda.makeCallback.index == printJobLambda.makeCallback.waitLambda.activity.printerAgents.size - 1) {
            // With three agents, index 2's callback triggers this whenever it arrives, whether or
            // not indexes 0 and 1 have finished.
            printJobLambda.makeCallback.asyncContext.uiThread(object : Function1<CheckoutActivity, Unit> {
                override fun invoke(it: CheckoutActivity) {
                    printJobLambda.makeCallback.waitLambda.activity.hideLoading()
                    printJobLambda.makeCallback.waitLambda.function.invoke()
                }

            })
        }
        Log.d(printJobLambda.makeCallback.waitLambda.activity.getTag(), "printer job OK")
    }

}
