/*
 * Wraps a BillItemRepository scoped to one business and branch, forwarding each call to it and
 * passing the caller's callback through. Results come back through callbacks, not return values.
 * findAllByBillIdsMapBillId groups the fetched rows by bill_id before calling back. The companion
 * function works without the repository and merges rows in memory by product.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.BillRow

class BillItemService(val businessId: String, val branchId: String) : BaseService() {
    /**
     * Built at construction from the same business and branch ids, so every forwarded call uses
     * that scope; as a var it can be swapped for another repository.
     */
    var repo = BillItemRepository(businessId, branchId)
    fun save(billItemRow: BillItemRow, function: (billItemRow: BillItemRow) -> Unit) {
        repo.save(billItemRow) { function.invoke(it) }
    }

    fun save(billItemRow: ArrayList<BillItemRow>, function: () -> Unit) {
        repo.save(billItemRow) { function.invoke() }
    }

    fun findAll(function: (billItemRows: ArrayList<BillItemRow>) -> Unit) {
        repo.findAll { function.invoke(it) }
    }

    fun findAllByBillId(billId: String, function: (billItemRows: ArrayList<BillItemRow>) -> Unit) {
        repo.findAllByBillId(billId) { function.invoke(it) }
    }

    fun delete(
        billItemRow: BillItemRow,
        function: (billItemRows: ArrayList<BillItemRow>) -> Unit
    ) {
        repo.delete(billItemRow, function)
    }

    fun update(
        billItemRow: BillItemRow,
        function: (billItemRows: ArrayList<BillItemRow>) -> Unit
    ) {
        repo.update(billItemRow, function)
    }

    fun saveAndUpdateBill(
        billRow: BillRow,
        billItemRows: ArrayList<BillItemRow>,
        function: (billItemRows: ArrayList<BillItemRow>) -> Unit
    ) {
        repo.saveItemsAndUpdateBill(billRow, billItemRows, function)
    }

    fun deleteByBillIdAndUpdateBill(
        billRow: BillRow,
        function: () -> Unit
    ) {
        repo.deleteByBillIdAndUpdateBill(billRow, function)
    }

    fun saveSectionAndUpdateBill(
        billRow: BillRow,
        billItemRows: ArrayList<BillItemRow>,
        hmsTime: Int,
        function: (
            billRow: BillRow,
            billItemRows: ArrayList<BillItemRow>,
        ) -> Unit
    ) {
        repo.saveSectionAndUpdateBill(billRow, billItemRows, hmsTime, function)
    }

    fun findAllByBillIdsMapBillId(
        billIds: ArrayList<String>,
        function: (
            billWiseBillRows: HashMap<String, ArrayList<BillItemRow>>
        ) -> Unit
    ) {
        // A fresh map per call, filled inside the repository callback and handed over whole.
        val billWiseBillRows = HashMap<String, ArrayList<BillItemRow>>()
        repo.findAllByBillIds(billIds) {
            for (bir in it) {
                // The first row seen for a bill creates its empty list, so each bill key maps to a
                // list holding all of its rows.
                if (billWiseBillRows[bir.data.bill_id] == null) {
                    billWiseBillRows.put(bir.data.bill_id.toString(), arrayListOf())
                }
                val birs = billWiseBillRows[bir.data.bill_id]
                birs?.add(bir)
            }
            // Called once, after every fetched row is grouped; if no rows come back, the callback
            // gets an empty map.
            function.invoke(billWiseBillRows)
        }
    }

    companion object {
        // Merges rows of the same product into one, summing qty, amount and amount_cost.
        fun getGroupingBillItemRows(billItemRows: ArrayList<BillItemRow>): ArrayList<BillItemRow> {

            // Pairs of product_id and merged row, kept in first-seen order; find scans the whole
            // list, so the cost grows with rows times distinct products.
            val birIds = mutableListOf<Pair<String, BillItemRow>>()
            for (bir in billItemRows) {
                val birId = birIds.find { it.first == bir.data.product_id }
                if (birId != null) {
                    // Null values count as 0.0. For example, rows with qty 2.0 and 3.0 for the
                    // same product merge to qty 5.0, and amount and amount_cost add up the same
                    // way.
                    birId.second.data.qty = (birId.second.data.qty ?: 0.0) + (bir.data.qty ?: 0.0)
                    birId.second.data.amount = (birId.second.data.amount
                        ?: 0.0) + (bir.data.amount ?: 0.0)
                    birId.second.data.amount_cost = (birId.second.data.amount_cost
                        ?: 0.0) + (bir.data.amount_cost ?: 0.0)
                } else {
                    // The merged row keeps the first row's id and a copy of its data. The sums
                    // above then change that copy and not the caller's input rows.
                    birIds.add(Pair(bir.data.product_id.orEmpty(), BillItemRow(bir.id, bir.data.copy())))
                }
            }
            val billRows = ArrayList<BillItemRow>()
            // Output holds one row per distinct product, in the order each product first appeared.
            billRows.addAll(birIds.map { it.second })
            return billRows
        }
    }
}
