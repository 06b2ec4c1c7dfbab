/*
 * Completion callback for one printer's drawer kick. It ignores the success flag and the message.
 * Only the callback built for the last index in printerAgents posts to the UI thread, where it
 * hides the loading view and runs the outer function.
 */
package com.dradalio.posmojo.ui

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class CheckoutKickDrawerRepeatLambda(
        val index: Int,
        val outer: CheckoutKickDrawerLambda,
        val context: AnkoAsyncContext<CheckoutActivity>
) : Function2<Boolean, String, Unit> {
    override fun invoke(success: Boolean, message: String) {
        if (index == outer.activity.printerAgents.size - 1) {
            class KickDrawerUiLambda : Function1<CheckoutActivity, Unit> {
                override fun invoke(it: CheckoutActivity) {
                    outer.activity.hideLoading()
                    outer.function()
                }
            }
            context.uiThread(KickDrawerUiLambda())
        }
    }
}
