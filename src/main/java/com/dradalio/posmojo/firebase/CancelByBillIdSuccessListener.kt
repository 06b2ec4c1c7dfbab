/*
 * Cancels every bill item in a query result within one atomic batch, putting stock back for rows
 * that record a product. The callback runs after the batch completes, on success or failure.
 */
package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.QuerySnapshot
import com.dradalio.posmojo.statics.BillItemState

class CancelByBillIdSuccessListener(
    private val repository: BillItemRepository,
    private val function: () -> Unit
) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(snapshot: QuerySnapshot) {
        repository.db.runBatch { batch ->
            for (doc in snapshot.documents) {
                val row = repository.rowSnapshotToObject(doc)
                // Rows that don't convert are skipped: neither their state nor any stock changes.
                if (row != null) {
                    batch.update(doc.reference, "item_state", BillItemState.cancel)
                    if (row.data.last_stock_count != null && row.data.product_id != null) {
                        val productCollection = repository.productCollection
                        val productReference =
                            productCollection.document(row.data.product_id!!)
                        // Stock goes back up by the item's qty, or 1.0 when qty is absent, so qty
                        // 3.0 on a product at 7 leaves 10; the product document is keyed by
                        // product_id.
                        batch.update(
                            productReference,
                            "stock_count",
                            FieldValue.increment(row.data.qty ?: 1.0)
                        )
                    }
                }

            }
        }.addOnCompleteListener { function() }
    }
}
