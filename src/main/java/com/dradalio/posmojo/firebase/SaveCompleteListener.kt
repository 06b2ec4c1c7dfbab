/*
 * Runs the callback when the save task completes, regardless of success or failure.
 */
package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class SaveCompleteListener(private val function: () -> Unit) : OnCompleteListener<Void> {

    override fun onComplete(it: Task<Void>) {
        function()
    }
}
