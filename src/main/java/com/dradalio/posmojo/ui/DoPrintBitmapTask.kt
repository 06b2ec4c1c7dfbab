/*
 * Prints one bitmap on every printer agent from an Anko background block. Each agent is asked
 * whether it can print, its matching template command renders the bitmap at bitmapSize, and the
 * agent runs the job. Only the callback for the last index hides loading and calls onFinished on
 * the UI thread.
 */
package com.dradalio.posmojo.ui

import android.graphics.Bitmap
import android.util.Log
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class DoPrintBitmapTask(
        private val activity: CheckoutActivity,
        private val bitmap: Bitmap,
        private val bitmapSize: Double,
        private val onFinished: () -> Unit
) : (AnkoAsyncContext<CheckoutActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<CheckoutActivity>) {
        // With no agents the loop does nothing, so hideLoading and onFinished are never called.
        for (i in 0 until activity.printerAgents.size) {
            activity.printerAgents[i].waitForCanPrint { canPrint ->
                if (canPrint) {
                    // templateCommands[i] must exist for every agent index; both lists are filled
                    // together when printers connect.
                    activity.templateCommands[i].makeBitmap(bitmap, bitmapSize) {
                        // With three agents, index 2 ends the job whatever success holds, while
                        // indexes 0 and 1 only log.
                        activity.printerAgents[i].printJob(false, false) { success, error ->
                            // The last printer finishes the whole job
                            if (i == activity.printerAgents.size - 1) {
                                ctx.uiThread {
                                    activity.hideLoading()
                                    onFinished()
                                }
                            }
                            Log.d(activity.getTag(), "printer job OK")
                        }
                    }
                } else {
                    // The loading indicator is hidden and onFinished runs on the UI
                    // thread.
                    if (i == activity.printerAgents.size - 1)
                        ctx.uiThread {
                            activity.hideLoading()
                            onFinished()
                        }
                }
            }
        }
    }
}
