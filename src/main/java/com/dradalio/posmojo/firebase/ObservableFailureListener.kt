/*
 * Passes a failed query's exception into the RxJava stream as an error, ending the stream for its
 * subscribers.
 */
package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnFailureListener
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import io.reactivex.ObservableEmitter

internal class ObservableFailureListener(private val emitter: ObservableEmitter<ArrayList<BillItemRow>>) :
    OnFailureListener {

    override fun onFailure(it: Exception) {
        emitter.onError(it)
    }
}
