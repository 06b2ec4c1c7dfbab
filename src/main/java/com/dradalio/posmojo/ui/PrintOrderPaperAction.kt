/*
 * Background task that renders the order papers with each printer's template and sends one print
 * job per printer, then hides loading and runs the completion callback on the UI thread.
 */
package com.dradalio.posmojo.ui

import android.util.Log
import com.dradalio.libs.OrderPaper
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class PrintOrderPaperAction(
    private val activity: MainActivity,
    private val orderPapers: ArrayList<OrderPaper>,
    private val function: () -> Unit
) : (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<MainActivity>) {
        for (i in activity.printerAgents.indices) {
            // templateCommands is indexed in step with printerAgents, so it must have at least as
            // many entries.
            val templateCommand = activity.templateCommands[i]

            templateCommand.makeMultipleOrderPaper(orderPapers) {
                activity.printerAgents[i].instantPrintJob { _, _ ->

                    // Only the last printer's job closes the loading state
                    if (i == activity.printerAgents.size - 1) {
                        context.uiThread {
                            activity.hideLoading()
                            function.invoke()
                        }
                    }

                    // Logs for every printer's job.
                    Log.d(activity.getTag(), "printer job OK")

                }
            }
        }
    }

}
