/*
 * Builds a per-product quantity ranking for a day and caches it in the bestseller-day collection.
 * getSummary looks up the document keyed by the start date and returns a finished one as stored.
 * Otherwise makeProductSummary rebuilds it from the bill items between the two dates, and the
 * result is written back. endDate only bounds the item query and is not part of the key.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.base.toYearMonthDayInt
import com.dradalio.posmojo.firebase.pojo.Bestseller
import com.dradalio.posmojo.firebase.pojo.BestsellerRow
import com.dradalio.posmojo.firebase.pojo.BestsellerSummary
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import java.util.Date

class BestsellerDayService(val businessId: String, val branchId: String) {
    var repo = BestsellerDayRepository(businessId, branchId)
    var billItemRepo = BillItemRepository(businessId, branchId)

    fun getSummary(startDate: Date, endDate: Date, function: (ArrayList<BestsellerSummary>) -> Unit) {
        val id = startDate.toYearMonthDayInt().toString()
        repo.findById(startDate.toYearMonthDayInt().toString()) {
            if (it.finished){
                function(it.summary)
            }else{
                makeProductSummary(startDate, endDate) {
                    // a day is only marked finished once it lies before today
                    function(it)
                    // The caller gets the fresh summary before this write is issued, and the
                    // write's outcome is ignored, so an unfinished day is recomputed on every
                    // call.
                    repo.save(BestsellerRow(startDate.toYearMonthDayInt().toString(), Bestseller(id, (startDate.toYearMonthDayInt() < Date().toYearMonthDayInt()), it))) {}
                }
            }
        }
    }

    private fun makeProductSummary (startDate: Date, endDate: Date, function: (ArrayList<BestsellerSummary>) -> Unit) {
        billItemRepo.findAllByDate(startDate, endDate) {
            // Items are grouped by product_id, and the name comes from the first item seen for
            // each product.
            val dataSource = hashMapOf<String, Pair<String, ArrayList<BillItemRow>>>()
            for (row in it){
                if (dataSource[row.data.product_id] == null){
                    dataSource[row.data.product_id!!] = Pair(row.data.product_name?: "", arrayListOf())
                }
                dataSource[row.data.product_id]!!.second.add(row)
            }
            val newData = arrayListOf<BestsellerSummary>()
            for (data in dataSource) {
                var total = 0.0
                for (row in data.value.second){
                    // Null quantities count as zero, so items of 2.0, null and 1.5 total 3.5.
                    total += row.data.qty?:0.0
                }
                newData.add(BestsellerSummary(data.key, data.value.first, total))
            }
            if (newData.size > 1){
                // Sorts by descending qty, so 2.0, 5.0, 3.0 becomes 5.0, 3.0, 2.0.
                newData.sortWith { o1, o2 -> compareValues(o2.qty, o1.qty) }
            }
            function(newData)
        }
    }
}
