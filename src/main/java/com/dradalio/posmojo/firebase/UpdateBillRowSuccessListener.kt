/*
 * Recomputes a bill's totals from the queried item documents and saves the bill. Documents that
 * map to BillItem become rows, and their amount, cost and qty are summed. The sums and a section
 * count are written onto billRow, which a BillRepository then saves.
 */
package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.dradalio.posmojo.firebase.pojo.BillItem
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.BillRow

internal class UpdateBillRowSuccessListener(
    val repository: BillItemRepository,
    val billRow: BillRow,
    val function: (BillRow) -> Unit
) : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(queryDocumentSnapshots: QuerySnapshot) {
        val data = ArrayList<BillItemRow>()
        for (doc in queryDocumentSnapshots) {
            try {
                val dataOne: BillItem = doc.toObject(BillItem::class.java)
                val docId = doc.id
                data.add(BillItemRow(docId, dataOne))
            } catch (e: Exception) {
                // documents that can't be mapped are skipped
            }
        }
        // Totals start at zero, so an empty result sets amount, cost and qty to 0.0. For example,
        // amounts 10.0 and 5.5 give money_amount 15.5.
        var moneyAmount = 0.0
        var moneyCost = 0.0
        var qty = 0.0
        for (bir in data) {
            moneyAmount += bir.data.amount ?: 0.0
            moneyCost += bir.data.cost ?: 0.0
            qty += bir.data.qty ?: 0.0
        }
        billRow.data.money_amount = moneyAmount
        billRow.data.money_cost = moneyCost
        billRow.data.qty = qty
        // section_count is the size of the array that getSectionHmsTimeArray builds from the
        // mapped rows.
        billRow.data.section_count = repository.getSectionHmsTimeArray(data).size
        val br = BillRepository(repository.businessId, repository.branchId)
        // A new BillRepository with the same business and branch saves the bill, and the caller's
        // function receives whatever save passes back.
        br.save(billRow) { function.invoke(it) }
    }
}
