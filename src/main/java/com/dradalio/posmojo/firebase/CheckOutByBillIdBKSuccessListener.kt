/*
 * Checks out a bill's items by collecting product id and qty pairs from the bill item query and
 * reading those products in chunks. It then marks every item paid in one batch and lowers stock
 * only for products whose stock_count is above zero. Both lists come from the caller and are
 * appended to, so anything they already hold is counted as well. When no item has a product, or
 * the product reads fail, only the item states change. The callback runs after whichever batch
 * completes, on success or failure.
 */
package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.QuerySnapshot
import com.dradalio.posmojo.statics.BillItemState

/**
 * If stock_count of products enough change paid/bill item_state and also product stock_count. If not
 * just change paid/bill item_state but the product stock wouldn't change.
 * */

class CheckOutByBillIdBKSuccessListener(
    private val repository: BillItemRepository,
    private val productPairOld: ArrayList<Pair<Int, Double>>,
    private val productPairNew: ArrayList<Pair<DocumentReference, Double>>,
    private val function: () -> Unit
) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(billSnapshot: QuerySnapshot) {
        // RECORD PRODUCTS TO UPDATE STOCK_COUNT LATER
        for (doc in billSnapshot.documents) {
            if (doc.get("product_id") != null){
                // product_id is read through its text form, so it must parse as an Int or this
                // throws NumberFormatException.
                val productId = doc.get("product_id").toString().toInt()
                // qty must be stored as a floating-point value for this cast; a missing qty counts
                // as 1.0.
                val qty = doc.get("qty") as Double? ?: 1.0
                productPairOld.add(Pair(productId, qty))
            }
        }

        // CHECK WICH PRODUCT HAVE <stock_count> ABOVE THE 0 TO REDUCE
        if (productPairOld.isNotEmpty()) {
            val productPreparedIds = productPairOld.map{ it.first }

            // The product ids are looked up in whereIn queries of at most 10 ids, the most one
            // query takes.
            val productQueries = productPreparedIds.chunked(10).map { repository.productCollection.whereIn("id", it).get() }
            // With 23 ids the chunks give three queries of 10, 10 and 3 ids; whenAllSuccess fails
            // if any one of them fails.
            Tasks.whenAllSuccess<QuerySnapshot>(productQueries)
                .addOnSuccessListener {  productSnapshots ->
                    for (productDoc in productSnapshots.flatMap { it.documents }) {
                        if (productDoc.get("stock_count") != null) {
                            val stockCount = productDoc.get("stock_count") as Double
                            if (stockCount > 0) {

                                // All pairs for this product are summed, so product 5 on items
                                // with qty 2.0 and 1.0 yields one reduction of 3.0.
                                val rows = productPairOld.filter {
                                    it.first == productDoc.get("id").toString().toInt()
                                }
                                val item : Pair<Int, Double>? =
                                    if (rows.isEmpty()) null else Pair(rows[0].first, rows.sumOf { it.second })

                                if (item != null){
                                    productPairNew.add(
                                        Pair(productDoc.reference, item.second)
                                    )
                                }

                            }
                        }
                    }


                    // Item states and stock decrements commit together, so either all are written
                    // or none.
                    repository.db.runBatch { batch ->

                        for (doc in billSnapshot.documents){
                            batch.update(doc.reference, "item_state", BillItemState.paid)
                        }

                        for (pair in productPairNew) {
                            batch.update(
                                pair.first,
                                "stock_count",
                                FieldValue.increment(pair.second * -1)
                            )
                        }
                    }.addOnCompleteListener { function() }
                }
                // Without the products no stock is cut, so only the item states change.
                .addOnFailureListener { markItemsPaid(billSnapshot) }
        } else {
            markItemsPaid(billSnapshot)
        }

    }

    private fun markItemsPaid(billSnapshot: QuerySnapshot) {
        repository.db.runBatch { batch ->
            for (doc in billSnapshot.documents){
                batch.update(doc.reference, "item_state", BillItemState.paid)
            }
        }.addOnCompleteListener { function() }
    }
}
