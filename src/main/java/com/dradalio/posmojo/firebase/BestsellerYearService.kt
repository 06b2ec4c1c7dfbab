/*
 * Works out how many units of each product a business branch sold in a year, and caches the totals
 * per year and per month. getSummary returns the cached year when it is marked finished. Otherwise
 * makeProductSummary loads the cached month rows and finds the first month that is missing or
 * unfinished. It then fetches bill items again from that month to the end month, groups them per
 * month with classifyToMonth, saves those months and merges every month into one list. Results are
 * passed to callbacks rather than returned.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.base.toMonthInt
import com.dradalio.base.toYearInt
import com.dradalio.base.toYearMonthInt
import com.dradalio.libs.DateRange
import com.dradalio.posmojo.firebase.pojo.Bestseller
import com.dradalio.posmojo.firebase.pojo.BestsellerRow
import com.dradalio.posmojo.firebase.pojo.BestsellerSummary
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import java.util.Calendar
import java.util.Date

class BestsellerYearService(val businessId: String, val branchId: String) {

    /**
     * Year-level cache, where each document is keyed by the year as a string, such as "2024".
     */
    var repo : BestsellerYearRepository = BestsellerYearRepository(businessId, branchId)
    private var repoMonth = BestsellerMonthRepository(businessId, branchId)
    private var billItemRepo = BillItemRepository(businessId, branchId)

    fun getSummary(yearInt: Int, function: (ArrayList<BestsellerSummary>) -> Unit) {

        val slug = yearInt.toString()

        // Load data from db cache
        repo.findById(slug){ bestseller ->
            if(bestseller.finished) {
                function(bestseller.summary)
            } else {
                makeProductSummary(yearInt) { summaryList ->
                    val bestSeller = BestsellerRow(slug, Bestseller(slug, (yearInt < Date().toYearInt()), summaryList))
                    // The caller gets the summary before the save is issued, and the save's result
                    // is ignored.
                    function(summaryList)
                    repo.save(bestSeller) {}
                }
            }
        }
    }

    internal fun makeProductSummary(yearInt: Int, function: (ArrayList<BestsellerSummary>) -> Unit) {

        val lastMonthFinish = (yearInt < Date().toYearInt())
        val year = (yearInt/100)
        val c = Calendar.getInstance()
        c.set(Calendar.YEAR, year)
        // For a past year the end month is 12, because Calendar months run from 0 to 11. For the
        // current year it is today's month, so in March 2024 slugList is [202401, 202402, 202403].
        val endMonth = (if(yearInt<Date().toYearInt()) { c.getActualMaximum(Calendar.MONTH)+1 } else { Date().toMonthInt() })
        val slugList = (1..endMonth).map { yearInt*100 + it }

        // Find last exists sales report
        var monthForReloadIndex: Int? = null

        repoMonth.findByYear(yearInt) { bestsellerRows ->

            if(bestsellerRows.size != 0) {
                // Stops at the first month slug that is either absent from the cache or still
                // unfinished. If no month matches, reloadIndex stays null.
                for(i in slugList.indices) {
                    val hasSlug = bestsellerRows.find { d -> d.data.slug == slugList[i].toString() }
                    if (hasSlug == null) {
                        monthForReloadIndex = i
                        break
                    } else {
                        if (!hasSlug.data.finished) { // Last Month partially
                            monthForReloadIndex = i
                            break
                        }
                    }
                }
            } else {
                monthForReloadIndex = 0
            }

            val reloadIndex = monthForReloadIndex

            // Every month is cached and finished: return the cached data
            if(reloadIndex==null) {
                function(getSummaryByBestseller(bestsellerRows))

            } else { // Query bill items again from the first month to reload
                // Adding 1 turns the zero-based slug index into a month number. For example, index
                // 2 fetches March through endMonth.
                val range =  DateRange.getInstanceForYear(reloadIndex+1, endMonth, yearInt)
                billItemRepo.findAllByDate(range.startDate, range.endDate) { r ->
                    val list = bestsellerRows.filterIndexedTo(ArrayList()) { idx, _ -> idx < reloadIndex }

                    // With reloadIndex 2 and endMonth 12 this gives 202403 to 202412.
                    val monthSlugs = ((reloadIndex+1)..endMonth).map { yearInt*100 + it }
                    val list2 = classifyToMonth(monthSlugs, r, lastMonthFinish)
                    list.addAll(list2)

                    // Only the months fetched again are saved. The merged list is delivered once
                    // the save callback runs.
                    repoMonth.save(list2) {
                        function(getSummaryByBestseller(list))
                    }
                }
            }
        }
    }

    internal fun classifyToMonth(aDay: List<Int>, rows: ArrayList<BillItemRow>, lastMonthFinish: Boolean): ArrayList<BestsellerRow> {

        val list = ArrayList<BestsellerRow>()
        aDay.forEachIndexed { idx, yearMonth ->
            val monthRows = rows.filterTo(ArrayList()) { r -> r.data.checkout_at!!.toYearMonthInt() == yearMonth }
            // In a past year every month is finished. Otherwise only the last slug stays open, so
            // with three slugs the indexes 0 and 1 are finished and index 2 is not.
            val finished = (if(lastMonthFinish) true else idx+1<aDay.size)
            val monthSlug = yearMonth.toString()
            val monthRow = BestsellerRow(monthSlug, Bestseller(monthSlug, finished, getSummary(monthRows)))
            list.add(monthRow)
        }

        return list
    }

    /**
     * Groups rows by product_id and keeps the first name seen. It sums qty, counting null as 0,
     * and sorts the totals from highest to lowest quantity.
     */
    private fun getSummary(rows: ArrayList<BillItemRow>): ArrayList<BestsellerSummary> {
        val g = HashMap<String, Pair<String, ArrayList<BillItemRow>>>()
        for(row in rows) {
            // A row with a null product_id throws here.
            val id = row.data.product_id!!
            val name = row.data.product_name ?: ""

            if(g[id] == null) {
                g[id] = Pair(name, ArrayList())
            }
            g[id]!!.second.add(row)
        }
        return ArrayList<BestsellerSummary>().also { arr ->
            for(v in g) {
                var qty = 0.0
                v.value.second.forEach{ r ->
                    qty += (r.data.qty ?: 0.0)
                }
                arr.add(BestsellerSummary(v.key, v.value.first, qty))
            }

            if(arr.size >1 ) {
                arr.sortByDescending { it.qty }
            }
        }
    }

    /**
     * Adds up quantities across the month rows by product_id with a linear search, and keeps the
     * first name seen. Unlike the per-month summary, the result is not sorted.
     */
    internal fun getSummaryByBestseller(bestsellerRows: ArrayList<BestsellerRow>) : ArrayList<BestsellerSummary> {
        val list = ArrayList<BestsellerSummary>()

        bestsellerRows.forEach { row ->
            row.data.summary.forEach { sc -> // Select from child
                val some = list.find { l -> l.product_id == sc.product_id }
                if(some == null) {
                    list.add(BestsellerSummary(sc.product_id, sc.product_name, sc.qty ?: 0.0))
                } else {
                    some.qty = (some.qty ?: 0.0) + (sc.qty ?: 0.0)
                }
            }
        }

        return list
    }
}
