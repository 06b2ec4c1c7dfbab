/*
 * Runs the given callback once the checkout task completes, whether it succeeded or failed.
 */
package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class CheckOutCompleteListener(private val function: () -> Unit) : OnCompleteListener<Void> {

    override fun onComplete(it: Task<Void>) {
        function()
    }
}
