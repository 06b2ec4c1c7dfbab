/*
 * Handles a successful query by collecting the reference of each returned document. It then runs a
 * write batch built by SaveSectionBatchFunction from this listener and those references.
 * Completion goes to SaveSectionCompleteListener. The listener carries the repository, rows, bill
 * and callback that those helpers use.
 */
package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.QuerySnapshot
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.BillRow

internal class SaveSectionAndUpdateBillSuccessListener(
    val repository: BillItemRepository,
    val billItemRows: ArrayList<BillItemRow>,
    val billRow: BillRow,
    val function: (billRow: BillRow, billItemRows: ArrayList<BillItemRow>) -> Unit
) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(querySnapshot: QuerySnapshot) {

        val refs = arrayListOf<DocumentReference>()

        for (doc in querySnapshot.documents) {
            refs.add(doc.reference)
        }

        // The batch runs on the repository's db, and the outcome is handled only in the complete
        // listener, not here.
        repository.db.runBatch(
            SaveSectionBatchFunction(
                this,
                refs
            )
        ).addOnCompleteListener(
            SaveSectionCompleteListener(this)
        )
    }

}
