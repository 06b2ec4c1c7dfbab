/*
 * Replaces a bill's stored items with a new set and saves the bill in one write batch. Stored rows
 * with a repeated product, or with a product missing from the new rows, are deleted. Every new row
 * is written, and after the commit the rows are read back for the callback.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.BillRow

internal class SaveItemsAndUpdateBillFunction(
    private val repository: BillItemRepository,
    private val billItemRows: ArrayList<BillItemRow>,
    private val billRow: BillRow,
    private val function: (results: ArrayList<BillItemRow>) -> Unit
) : (ArrayList<BillItemRow>) -> Unit {

    override fun invoke(itOldSet: ArrayList<BillItemRow>) {

        val deleteList = ArrayList<String>()
        for (i in itOldSet.indices) {
            //check for duplicated products
            itOldSet.filter {
                // If stored rows A and B both have product 7, both ids are queued, and product 7
                // is still written from the new rows.
                it.data.product_id == itOldSet[i].data.product_id
            }.run {
                if (size > 1) {
                    deleteList.add(itOldSet[i].id!!)
                }
            }

            //check for removed products
            billItemRows.find {
                it.data.product_id == itOldSet[i].data.product_id
            }.run {
                if (this == null)
                    deleteList.add(itOldSet[i].id!!)
            }
        }

        val batch = repository.db.batch()
        for (i in deleteList.indices) {
            batch.delete(repository.collection.document(deleteList[i]))
        }

        billItemRows.forEach {
            // Rows without an id get a new auto-id document; rows with an id overwrite theirs,
            // even after a queued delete.
            if (it.id == null) {
                batch.set(repository.collection.document(), it.data)
            } else {
                batch.set(repository.collection.document(it.id!!), it.data)
            }
        }

        batch.set(
            BillRepository(repository.businessId, repository.branchId).collection.document(
                billRow.id!!
            ), billRow.data
        )

        // The reload runs on completion, whether or not the commit succeeded.
        batch.commit().addOnCompleteListener {
            repository.findAllByBillId(billRow.id!!) { function(it) }
        }
    }
}
