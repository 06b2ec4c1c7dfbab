/*
 * Maps a successful query into a list of bill item rows and emits that list on the shared RxJava
 * emitter, once per call.
 */
package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.dradalio.posmojo.firebase.pojo.BillItem
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import io.reactivex.ObservableEmitter

internal class ObservableSuccessListener(private val emitter: ObservableEmitter<ArrayList<BillItemRow>>) :
    OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(it: QuerySnapshot) {
        // An empty query still emits an empty list, so a collecting subscriber gets a value.
        if (it.documents.size > 0) {
            val result = ArrayList<BillItemRow>()
            it.forEach { qry ->
                result.add(BillItemRow(qry.id, qry.toObject(BillItem::class.java)))
            }
            emitter.onNext(result)
        } else {
            emitter.onNext(ArrayList())
        }
    }
}
