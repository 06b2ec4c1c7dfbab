package com.dradalio.posmojo.ui

import com.dradalio.libs.posprinterservice.PrinterConnectionState
import org.jetbrains.anko.AnkoAsyncContext

// Kicks the drawer on every connected printer; [function] runs once the last printer is handled.
internal class CheckoutKickDrawerLambda(
        val activity: CheckoutActivity,
        val function: () -> Unit
) : Function1<AnkoAsyncContext<CheckoutActivity>, Unit> {
    override fun invoke(ctx: AnkoAsyncContext<CheckoutActivity>) {
        // With an empty printerAgents list the loop never runs, so [function] is never called;
        // each connected printer gets its own index-tagged callback.
        for (i in 0 until activity.printerAgents.size) {
            if (activity.printerAgents[i].connectState == PrinterConnectionState.connected)
                activity.printerAgents[i].kickDrawer(CheckoutKickDrawerRepeatLambda(i, this, ctx))
            else if (i == activity.printerAgents.size - 1)
                function()
        }
    }
}
