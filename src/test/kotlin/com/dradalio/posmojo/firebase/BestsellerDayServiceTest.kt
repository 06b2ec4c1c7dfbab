/*
 * Checks the bestseller summary for one past day of branch br1. Paid bill items are written under
 * the branch, the summary is requested through the answer helper, and the result is compared with
 * per-product totals, most sold first. A report for that day must then be stored and marked
 * finished. A further sale is then written into that day and the summary is asked for again; an
 * unchanged answer shows that the stored report is returned rather than recomputed.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.base.toYearMonthDayInt
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.firebase.pojo.BestsellerSummary
import com.dradalio.posmojo.firebase.pojo.BillItem
import com.dradalio.posmojo.statics.BillItemState
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class BestsellerDayServiceTest {

    private val items = FirebaseFirestore.getInstance().collection(FirestorePath.pathBillItem("br1"))

    @Before
    fun setUp() = FirebaseFirestore.resetForTests()

    /**
     * Writes one bill item under a generated id; the state is paid unless a caller passes another.
     */
    private fun sold(productId: String, name: String, qty: Double, at: Date, state: BillItemState = BillItemState.paid) {
        items.document().set(BillItem().apply {
            product_id = productId; product_name = name; this.qty = qty; item_state = state; checkout_at = at
        })
    }

    @Test
    fun aPastDaySummarySumsThatDaysPaidItemsPerProductMostSoldFirstAndIsThenServedAsStored() {
        val day = DateTimeUtils.getAbsoluteYesterdayDate()
        val today = DateTimeUtils.getAbsoluteToDayDate()
        // Offsets from the start of the chosen day by whole hours, so at(9) still falls before
        // today.
        fun at(hours: Int) = Date(day.time + hours * 3_600_000L)
        sold("coffee", "Coffee", 2.0, at(1))
        sold("coffee", "Coffee", 3.0, at(9))
        sold("tea", "Tea", 4.0, at(2))
        // Only paid items count: this saved tea and the cake sold today are left out, so tea
        // totals 4, not 13, and cake is absent.
        sold("tea", "Tea", 9.0, at(3), BillItemState.saved)
        sold("cake", "Cake", 10.0, Date(today.time + 3_600_000L))

        // as ReportBestsellerDayActivity asks: from the chosen day to the next
        val summary = answer<ArrayList<BestsellerSummary>> { BestsellerDayService("biz1", "br1").getSummary(day, today, it) }
        // Coffee 2 + 3 = 5 ranks above tea at 4.
        val expected = listOf(BestsellerSummary("coffee", "Coffee", 5.0), BestsellerSummary("tea", "Tea", 4.0))
        assertEquals(expected, summary)
        val report = stored(FirestorePath.pathBestsellerDay("br1"), "${day.toYearMonthDayInt()}")
        assertEquals(true, report["finished"])

        // A cake sale inside the reported day, added after the report was stored.
        sold("cake", "Cake", 7.0, at(4))
        assertEquals(expected, answer<ArrayList<BestsellerSummary>> { BestsellerDayService("biz1", "br1").getSummary(day, today, it) })
    }
}
