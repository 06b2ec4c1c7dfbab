/*
 * Handles one printer's can-print answer while an order paper is printed. On yes, the template
 * command at index renders the task's order paper and the agent at index prints it with the task's
 * cash-drawer and disconnect flags. Only the step whose index is the last agent position hides
 * loading and calls task.function on the UI thread.
 */
package com.dradalio.posmojo.ui

import android.util.Log
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class PrintOrderPaperPrinterStep(
        val index: Int, private val task: PrintOrderPaperWaitLambda, private val asyncContext: AnkoAsyncContext<CheckoutActivity>
) : (Boolean) -> Unit {
    override fun invoke(canPrint: Boolean) {
        if (canPrint) {
            task.activity.templateCommands[index].makeOrderPaper(task.orderPaper) {
                // success and error are not read; only the index decides whether the job ends
                // here.
                task.activity.printerAgents[index].printJob(task.toKickCashDrawer, task.disconnectOnFinish) { success, error ->
                    // The last printer finishes the whole job
                    if (index == task.activity.printerAgents.size - 1) {
                        asyncContext.uiThread {
                            task.activity.hideLoading()
                            task.function()
                        }
                    }
                    Log.d(task.activity.getTag(), "printer job OK")
                }
            }
        } else {
            // The last printer finishes the whole job on the UI thread.
            if (index == task.activity.printerAgents.size - 1) {
                asyncContext.uiThread {
                    task.activity.hideLoading()
                    task.function()
                }
            }
        }
    }
}
