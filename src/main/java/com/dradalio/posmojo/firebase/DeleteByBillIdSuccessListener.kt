/*
 * Deletes every document in a query result in one atomic batch and runs the callback only after
 * the commit succeeds; an empty result commits an empty batch.
 */
package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

class DeleteByBillIdSuccessListener(
    private val repository: BillItemRepository, private val function: () -> Unit
) : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot) {
        val batch = repository.db.batch()

        for (doc in snapshot.documents) {
            batch.delete(doc.reference)
        }

        batch.commit().addOnSuccessListener { function() }
    }
}
