/*
 * Ends the RxJava stream once the query task finishes, whatever its outcome; it shares one emitter
 * with the success and failure listeners.
 */
package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import io.reactivex.ObservableEmitter

internal class ObservableCompleteListener(private val emitter: ObservableEmitter<ArrayList<BillItemRow>>) :
    OnCompleteListener<QuerySnapshot> {

    override fun onComplete(it: Task<QuerySnapshot>) {
        emitter.onComplete()
    }
}
