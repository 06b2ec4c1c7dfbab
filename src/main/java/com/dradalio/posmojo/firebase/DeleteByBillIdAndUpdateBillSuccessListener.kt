/*
 * Removes every bill item in a query result and overwrites the bill document in one atomic commit;
 * the callback runs only if the commit succeeds.
 */
package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.QuerySnapshot
import com.dradalio.posmojo.firebase.pojo.BillRow

class DeleteByBillIdAndUpdateBillSuccessListener(
    private val repository: BillItemRepository,
    private val billRow: BillRow,
    private val function: () -> Unit
) : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot) {
        val batch = repository.db.batch()

        for (doc in snapshot.documents) {
            batch.delete(doc.reference)
        }

        val billCollectionPath = FirestorePath.pathBill(repository.branchId)
        val billCollection = repository.db.collection(billCollectionPath)

        // billRow.id must be set, or this throws before anything is written.
        val billDoc: DocumentReference = billCollection.document(billRow.id!!)

        // set replaces the whole stored bill with billRow.data rather than merging fields.
        batch.set(billDoc, billRow.data)

        batch.commit().addOnSuccessListener { function() }
    }
}
