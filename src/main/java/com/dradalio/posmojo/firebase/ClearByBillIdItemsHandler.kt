/*
 * Empties a bill using a batch supplied by the caller. It deletes each given item that has an id,
 * zeroes the bill's amount and qty, commits, then reloads the bill and hands it to the callback.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.WriteBatch
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.BillRow

class ClearByBillIdItemsHandler(
    private val repository: BillItemRepository,
    private val batch: WriteBatch,
    private val billId: String,
    private val function: (BillRow) -> Unit
) : (ArrayList<BillItemRow>) -> Unit {

    override fun invoke(items: ArrayList<BillItemRow>) {
        for (item in items) {
            if (item.id != null) {
                val itemDoc = repository.collection.document(item.id!!)
                batch.delete(itemDoc)
            }
        }

        // UPDATE BILL Amount AND QTY
        batch.update(
            BillRepository(repository.businessId, repository.branchId).collection.document(billId),
            "amount", 0.0
        )
        batch.update(
            BillRepository(repository.businessId, repository.branchId).collection.document(billId),
            "qty", 0.0
        )

        // The reload runs after the commit completes even if it failed, and the callback is
        // skipped when the bill isn't found; a committed batch takes no further writes.
        batch.commit().addOnCompleteListener {
            BillRepository(repository.businessId, repository.branchId).findById(billId) {
                if (it != null) function(it)
            }
        }

    }
}
