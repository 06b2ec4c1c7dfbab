/*
 * Fills one Firestore write batch that overwrites each bill item document and lowers product
 * stock, so both kinds of change commit together.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.WriteBatch

internal class CheckOutBatchFunction(
    private val billItemRowsForUpdate: ArrayList<Pair<DocumentReference, Any>>,
    private val rowsForCutStock: ArrayList<Pair<DocumentReference, Number>>
) : WriteBatch.Function {

    override fun apply(batch: WriteBatch) {
        billItemRowsForUpdate.forEach {
            batch.set(it.first, it.second)
        }

        rowsForCutStock.forEach {
            // The quantity is negated, so selling 3 becomes increment(-3.0) on stock_count.
            batch.update(it.first, "stock_count", FieldValue.increment(-(it.second.toDouble())))
        }
    }
}
