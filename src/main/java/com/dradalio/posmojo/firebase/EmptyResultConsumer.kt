/*
 * Turns any stream error into an empty result list for the callback, dropping the error itself.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.BillItemRow
import io.reactivex.functions.Consumer

internal class EmptyResultConsumer(private val function: (results: ArrayList<BillItemRow>) -> Unit) :
    Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        function(ArrayList())
    }
}
