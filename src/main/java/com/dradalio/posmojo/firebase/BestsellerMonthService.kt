/*
 * Builds monthly bestseller product summaries for one branch, caching them as month rows and
 * per-day rows. getSummary returns a finished month row's stored summary. Otherwise
 * makeProductSummary finds the first missing or unfinished day and rebuilds that day and every
 * later counted day from bill items. It saves those day rows and merges all day summaries. Results
 * arrive only through callbacks, and the month row is saved after its callback runs.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.base.toDayInt
import com.dradalio.base.toYearMonthDayInt
import com.dradalio.base.toYearMonthInt
import com.dradalio.libs.DateRange
import com.dradalio.posmojo.firebase.pojo.Bestseller
import com.dradalio.posmojo.firebase.pojo.BestsellerRow
import com.dradalio.posmojo.firebase.pojo.BestsellerSummary
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import java.util.Calendar
import java.util.Date

class BestsellerMonthService (val businessId: String, val branchId: String) {

    var repo = BestsellerMonthRepository(businessId, branchId)
    private var repoDay = BestsellerDayRepository(businessId, branchId)
    private var billItemRepo = BillItemRepository(businessId, branchId)

    /**
     * @param yearMonthInt calculate type of (yyyymm)
     */
    fun getSummary(yearMonthInt: Int, function: (ArrayList<BestsellerSummary>) -> Unit) {
        val slug = yearMonthInt
        // The month row id is the yyyymm number as text, e.g. 202403 becomes "202403".
        repo.findById(slug.toString()) { bs ->
            when (bs.finished) {
                true -> {
                    function(bs.summary)
                }
                false -> {
                    makeProductSummary(yearMonthInt) { summary ->
                        val b = BestsellerRow(slug.toString(),
                            Bestseller(slug.toString(), yearMonthInt < Date().toYearMonthInt(), summary))
                        // The caller receives the summary before the month row is saved, and the
                        // save result is ignored.
                        function(summary)
                        repo.save(b){}
                    }
                }
            }
        }
    }

    internal fun makeProductSummary(yearMonthInt: Int, function: (ArrayList<BestsellerSummary>) -> Unit) {
        // A month is past only when its yyyymm is below the current one, so the current month's
        // rows are never all finished.
        val isPastMonth = when(yearMonthInt < Date().toYearMonthInt()) {
            true -> true
            else -> false
        }

        // Splits yyyymm by integer division, e.g. 202403 gives year 2024 and month 3.
        val year = yearMonthInt / 100
        val month = (yearMonthInt - (year * 100))
        // Past months run to their last calendar day, while the current month runs only to today's
        // day of month.
        val maxDay = when (yearMonthInt < Date().toYearMonthInt()){
            true -> {
                val cal = Calendar.getInstance()
                cal[Calendar.DAY_OF_MONTH] = 1
                cal[Calendar.YEAR] = year
                // Calendar months are 0-based, so March (3) becomes 2, and the actual maximum is
                // then 31, or 29 for February 2024.
                cal[Calendar.MONTH] = (month-1)
                cal.getActualMaximum(Calendar.DAY_OF_MONTH)
            }
            else -> Date().toDayInt()
        }
        // Each day id is yyyymmdd, e.g. 202403 with day 5 gives 20240305.
        val slugList = (1..maxDay).map { (yearMonthInt * 100 + it) }
        // find start day
        var reloadDayIndex: Int? = null
        repoDay.findByMonth(yearMonthInt) { bsdRows ->
            if (bsdRows.isEmpty()){
                // With no stored day rows, every day from the 1st is rebuilt.
                reloadDayIndex = 0
            } else {
                var isNotFinish = false
                // Stops at the first day whose row is absent or unfinished, e.g. with days 1 to 10
                // finished and day 11 unfinished the index is 10.
                slugList.forEachIndexed { i,slug ->
                    if (!isNotFinish){
                        val bestsellerDayRow = bsdRows.find {
                            it.data.slug == slug.toString()
                        }
                        bestsellerDayRow?.apply {
                            if (!this.data.finished) {
                                isNotFinish = true
                                reloadDayIndex = i
                            }
                        } ?: apply {
                            isNotFinish = true
                            reloadDayIndex = i
                        }
                    }
                }
            }

            // Every counted day has a finished row, so stored rows are merged without reading bill
            // items.
            if (reloadDayIndex == null) {
                function(getSummaryByBestseller(bsdRows))
            } else {
                // day index is 0-based, days of month start at 1
                val dateRange = DateRange.getInstanceForMonth(reloadDayIndex!! + 1, maxDay, month, year)
                billItemRepo.findAllByDate(dateRange.startDate, dateRange.endDate) { rs ->
                    val bsUpdate = ArrayList<BestsellerRow>()
                    // Keeps the first reloadDayIndex stored rows by their position in the returned
                    // list, and the rebuilt days replace the rest.
                    bsdRows.forEachIndexed { index,bestsellerRow ->
                        when (index < reloadDayIndex!!) {
                            true -> bsUpdate.add(bestsellerRow)
                            false -> Unit
                        }
                    }

                    // With index 10 and maxDay 31, this lists 20240311 to 20240331, the same days
                    // as the fetched range.
                    val needSummaryDateList = ((reloadDayIndex!!+1)..maxDay).map { (yearMonthInt * 100 + it) }
                    val bsdRows = classifyToDay(needSummaryDateList, rs,isPastMonth)
                    bsUpdate.addAll(bsdRows)
                    // Only rebuilt rows are saved, and the callback runs once the save completes.
                    repoDay.save(bsdRows) {
                        // Add bs product with bsUpdate
                        function(getSummaryByBestseller(bsUpdate))
                    }
                }
            }
        }
    }

    /**
     * Merges day summaries by product_id, keeps the first name seen, counts null quantities as 0
     * and leaves entries in first-seen order.
     */
    internal fun getSummaryByBestseller(bestsellerRows: java.util.ArrayList<BestsellerRow>): ArrayList<BestsellerSummary> {
        val sumList = ArrayList<BestsellerSummary>()
        bestsellerRows.forEach {
            it.data.summary.forEach { s ->
                sumList.find { sl -> sl.product_id == s.product_id }?.apply {
                    qty = (qty ?: 0.0) + (s.qty ?: 0.0)
                } ?: sumList.add(BestsellerSummary(s.product_id, s.product_name, s.qty ?: 0.0))
            }
        }
        return sumList
    }

    /**
     * Groups bill items by product_id and names each group from its first item, or with empty
     * text. It sums quantities, counting null as 0, and sorts by quantity descending.
     */
    private fun getSummary(rows: ArrayList<BillItemRow>): ArrayList<BestsellerSummary> {
        val map:HashMap<String, Pair<String, ArrayList<BillItemRow>>> = hashMapOf()
        rows.forEach {
            if (map[it.data.product_id!!] == null){
                map[it.data.product_id!!] = (it.data.product_name?:"") to arrayListOf()
            }
            map[it.data.product_id!!]!!.second.add(it) // second of Pair is billItemRows of the same product_id
        }
        val summary = ArrayList<BestsellerSummary>()
        for ((key, value) in map) {
            summary.add(BestsellerSummary(key, value.first, value.second.map { it.data.qty?:0.0 }.sum()))
        }
        // sorting DESC
        if (summary.size > 1){
            summary.sortByDescending { it.qty }
        }
        return summary
    }

    internal fun classifyToDay(slugList: List<Int>, rs: ArrayList<BillItemRow>, lastDayFinish: Boolean): ArrayList<BestsellerRow> {
        val classifiedList = ArrayList<BestsellerRow>()
        slugList.forEachIndexed { index,slug ->
            val rs1 = rs.filterTo(ArrayList()) { it.data.checkout_at!!.toYearMonthDayInt() == slug }
            // last day was finished always, if check out proc in this time
            classifiedList.add(
                BestsellerRow(slug.toString(),
                    Bestseller(slug.toString(), (if (lastDayFinish) true else (if (index+1 >= slugList.size) false else true)),
                        getSummary(rs1))
                )
            )
        }
        return classifiedList
    }

}
