/*
 * Robolectric tests of the report screens and the bill history, driven the way a shop owner uses
 * them. Each test resets the shared shop, starts the main screen and rings up paid bills through
 * `ReportShop.sell`. Some bills are then moved back in time with `soldAt`, so each report has to
 * pick out the right period. Screens are reached from the report menu rows, and each list is read
 * only after `laidOut` forces layout. `csv` follows an export through the document picker into a
 * temporary file. The file's lines are then checked against totals worked out from the sold lines.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.base.formatCurrency
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toYearMonthDayInt
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import com.dradalio.posmojo.Shop
import com.dradalio.posmojo.firebase.ExpenseService
import com.dradalio.posmojo.firebase.FirestorePath
import com.dradalio.posmojo.firebase.UserService
import com.dradalio.posmojo.firebase.answer
import com.dradalio.posmojo.firebase.pojo.BillItem
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.BillRow
import com.dradalio.posmojo.firebase.pojo.Expense
import com.dradalio.posmojo.firebase.pojo.ExpenseRow
import com.dradalio.posmojo.firebase.pojo.UserRow
import com.dradalio.posmojo.models.BillManager
import com.dradalio.posmojo.models.BillSubmitParams
import com.dradalio.posmojo.statics.PaymentMethod
import com.dradalio.posmojo.ui.ReportShop.Line
import com.dradalio.posmojo.ui.ReportShop.laidOut
import com.dradalio.posmojo.ui.ReportShop.sell
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ReportsTest {

    /**
     * Set again in every `setUp`; the drawer, `soldAt` and `Shop.paid` callers rely on a fresh
     * main screen for each test.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        Shop.reset()
        val intent = Shop.open()
        // The reset comes before `open`, so no bills, expenses or paid state carry over from an
        // earlier test.
        main = Shop.start<MainActivity>(intent).get()
    }

    /**
     * Read on every use rather than captured, since the setting may change after a test has begun.
     */
    private val currency get() = Shop.appSetting.branchCurrency

    /** The report menu, opened from the drawer as the owner does. */
    private fun reportMenu() = Shop.start<ReportActivity>(Shop.drawer(main, R.id.nav_report)).get()

    /**
     * Reads the text of one child by id; it throws if the view has no such child, so callers pass
     * a row or the whole decor view.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Taps the CSV button, answers the file chooser with a new file and returns the file's lines. */
    private fun csv(screen: Activity, title: String): List<String> {
        // The button must start a create-document request. The next line takes that request off
        // the started-for-result queue, so an earlier unread request would be picked up instead.
        screen.findViewById<View>(R.id.btn_download_csv).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "text/csv", title),
            listOf(request.intent.action, request.intent.type, request.intent.getStringExtra(Intent.EXTRA_TITLE)))
        val file = Shop.tempFile(title)
        // A RESULT_OK with a file Uri stands in for the user choosing a file; the screen then
        // writes to that Uri.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Lets the write finish before the file is read; without it the file may be empty.
        Shop.idle()
        return file.readLines()
    }

    /** Moves a paid bill back to [at], as if it had been sold then. */
    private fun soldAt(bill: BillRow, at: Date) {
        // Edits the stored bill directly, so the change bypasses the app. `bill.id` must be set,
        // which holds for any bill returned by `sell`.
        Shop.db.collection(FirestorePath.pathBill(Shop.appSetting.branchId)).document(bill.id!!)
            .update(mapOf("checkout_at" to at, "created_at" to at))
        Shop.idle()
    }

    /**
     * June 15 of the previous year always falls in another year and another month than today,
     * whatever today's date is.
     */
    private fun lastYear() = Calendar.getInstance().apply { add(Calendar.YEAR, -1); set(Calendar.MONTH, 5); set(Calendar.DAY_OF_MONTH, 15) }.time

    @Test
    fun monthlySalesOpenAfterTheRewardedAdsTriesAndExportTheMonthsBillsAsCsv() {
        // Coffee: 2 × 50 = 100 taken, cost 2 × 20 = 40, so profit is 60.
        val coffee = sell(listOf(Line("Coffee", 2.0, 50.0, cost = 20.0)))
        // Cake: 120 less a 20 discount is 100 taken. Cost is 60, so profit is 40.
        val cake = sell(listOf(Line("Cake", 1.0, 120.0, cost = 60.0)), discount = 20.0)
        // This bill is moved to last year, so the month's list and totals must leave its 999 out.
        soldAt(sell(listOf(Line("Tea", 1.0, 999.0))), lastYear())

        // no ad can be had here: the first taps only count, the fourth opens the report
        val menu = reportMenu()
        val monthRow = laidOut(menu.findViewById(R.id.recycler_view))[0]
        assertEquals(getString(R.string.monthly_sales_summary), text(monthRow, R.id.v_title))
        // Each tap must start nothing, which also leaves the started queue empty for the fourth
        // tap.
        repeat(3) { monthRow.performClick(); assertNull(shadowOf(menu).nextStartedActivity) }
        monthRow.performClick()
        val report = Shop.start<ReportMonthActivity>(shadowOf(menu).nextStartedActivity).get()

        val rows = laidOut(report.findViewById(R.id.recycler_view))
        // Newest first: cake was sold after coffee.
        assertEquals(listOf(cake.data.bill_no, coffee.data.bill_no), rows.map { text(it, R.id.v_bill_no) })
        // The amount is what was taken, 100 + 100 = 200. The profit on the next line is 60 + 40 =
        // 100.
        assertEquals(200.0.formatCurrency(currency), text(report.window.decorView, R.id.v_summary_amount))
        assertEquals(100.0.formatCurrency(currency), text(report.window.decorView, R.id.v_summary_profit))

        val month = DateTimeUtils.toFormat(Date(), "yyyy_MM")
        // The file name uses the current month as yyyy_MM.
        val lines = csv(report, "report_month_$month.csv")
        assertEquals("Month Report - รายงานรายเดือน", lines[0])
        // The five summary rows, by their labels: value before discount 100 + 120 = 220, discount
        // 20, taken 200, cost 40 + 60 = 100, profit 100.
        assertEquals(listOf("มูลค่ารวม,220.0", "ส่วนลดรวม,20.0", "รับเงินรวม,200.0", "ต้นทุนรวม,100.0", "กำไรรวม,100.0"),
            lines.filter { it.startsWith("มูลค่ารวม,") || it.startsWith("ส่วนลดรวม,") || it.startsWith("รับเงินรวม,") || it.startsWith("ต้นทุนรวม,") || it.startsWith("กำไรรวม,") })
        // Bill rows follow the header row that starts the detail table; field 1 of each is the
        // bill number.
        val bills = lines.drop(lines.indexOfFirst { it.startsWith("วันเวลา,") } + 1)
        assertEquals(listOf(cake.data.bill_no, coffee.data.bill_no), bills.map { it.split(",")[1] })
        val cols = bills[0].split(",")
        // Cake's columns: payment method cash, amount 120, discount 20, taken 100, cost 60, profit
        // 40.
        assertEquals(listOf("cash", "120.0", "20.0", "100.0", "60.0", "40.0"), listOf(3, 4, 5, 8, 9, 10).map { cols[it] })
    }

    @Test
    fun yearlySalesOpenAtOnceWithAdsHiddenAndTheYearPickerShowsAnotherYear() {
        // With ads hidden for today, the year row opens on the first tap, with none of the counted
        // taps seen in the monthly test.
        Shop.appSetting.hideAdsBannerToday()
        val now = sell(listOf(Line("Coffee", 1.0, 60.0)))
        val old = sell(listOf(Line("Tea", 3.0, 30.0)))
        // Tea, 3 × 30 = 90, is moved to last year, so only the coffee bill remains in this year.
        soldAt(old, lastYear())

        val menu = reportMenu()
        laidOut(menu.findViewById(R.id.recycler_view))[1].performClick()
        val report = Shop.start<ReportYearActivity>(shadowOf(menu).nextStartedActivity).get()
        val thisYear = Calendar.getInstance().get(Calendar.YEAR)
        assertEquals("$thisYear", text(report.window.decorView, R.id.btn_year_picker))
        assertEquals(listOf(now.data.bill_no), laidOut(report.findViewById(R.id.recycler_view)).map { text(it, R.id.v_bill_no) })

        report.findViewById<View>(R.id.btn_year_picker).performClick()
        val years = laidOut(ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.v_list_view))
        // The picker offers every year from 2019 through the current one.
        assertEquals((2019..thisYear).map { "$it" }, years.map { text(it, R.id.v_list_title) })
        years.single { text(it, R.id.v_list_title) == "${thisYear - 1}" }.performClick()
        Shop.idle()
        assertEquals("${thisYear - 1}", text(report.window.decorView, R.id.btn_year_picker))
        assertEquals(listOf(old.data.bill_no), laidOut(report.findViewById(R.id.recycler_view)).map { text(it, R.id.v_bill_no) })
        // After switching to last year, the list and total show only the moved bill: 90.
        assertEquals(90.0.formatCurrency(currency), text(report.window.decorView, R.id.v_summary_amount))

        // The file name takes the chosen year but today's month.
        val lines = csv(report, "report_year_${thisYear - 1}_${DateTimeUtils.toFormat(Date(), "MM")}.csv")
        assertEquals(listOf("Month Report - รายงานรายปี", "เวลา,${thisYear - 1}"), lines.take(2))
        assertEquals(listOf(old.data.bill_no), lines.drop(lines.indexOfFirst { it.startsWith("วันเวลา,") } + 1).map { it.split(",")[1] })
    }

    @Test
    fun yearlyCsvTotalValueIsTheBillsAmountBeforeDiscount() {
        Shop.appSetting.hideAdsBannerToday()
        sell(listOf(Line("Cake", 1.0, 120.0)), discount = 20.0)
        val menu = reportMenu()
        laidOut(menu.findViewById(R.id.recycler_view))[1].performClick()
        val report = Shop.start<ReportYearActivity>(shadowOf(menu).nextStartedActivity).get()
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val lines = csv(report, "report_year_${year}_${DateTimeUtils.toFormat(Date(), "MM")}.csv")
        // One bill, 120 less a 20 discount: the value row shows 120 before the discount and the
        // taken row shows 100.
        assertEquals(listOf("มูลค่ารวม,120.0", "รับเงินรวม,100.0"), lines.filter { it.startsWith("มูลค่ารวม,") || it.startsWith("รับเงินรวม,") })
    }

    @Test
    fun dailyAndMonthlyBestsellersArePro() {
        sell(listOf(Line("Coffee", 2.0, 50.0), Line("Cake", 1.0, 80.0)))
        sell(listOf(Line("Coffee", 3.0, 50.0)))
        val menu = reportMenu()
        val rows = laidOut(menu.findViewById(R.id.recycler_view))
        // Menu rows 2 and 3 are the daily and monthly bestsellers. Each shows the Pro mark and,
        // before payment, only shows a toast.
        for (row in listOf(rows[2], rows[3])) {
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.v_pro).visibility)
            row.performClick()
            assertEquals("ฟังก์ชั่นนี้สำหรับตัว Pro เท่านั้น", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(menu).nextStartedActivity)
        }
        // without Pro the daily report shows but does not export
        val free = Shop.start<ReportBestsellerDayActivity>(Intent(menu, ReportBestsellerDayActivity::class.java)).get()
        free.findViewById<View>(R.id.btn_download_csv).performClick()
        assertEquals("ดาวน์โหลดได้เฉพาะ เวอร์ชั่น Pro เท่านั้น !", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(free).nextStartedActivity)

        // once billing answers paid and the cashier has asked it again, both open
        Shop.paid(main)
        rows[3].performClick()
        assertEquals(ReportBestsellerMonthActivity::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
        rows[2].performClick()
        val day = Shop.start<ReportBestsellerDayActivity>(shadowOf(menu).nextStartedActivity).get()
        // The rows load without blocking, so the test waits for both items: Coffee 2 + 3 = 5 and
        // Cake 1.
        Shop.until { day.rows.size == 2 }
        assertEquals(listOf("# 1", "# 2"), laidOut(day.findViewById(R.id.recycler_view)).map { text(it, R.id.v_rank) })
        val lines = csv(day, "report_daily_bestsellers_${Date().toYearMonthDayInt()}.csv")
        // The first two file lines come before the ranking header.
        assertEquals(listOf("ลำดับ,รายการ,ยอดขาย", "# 1,Coffee,5.0", "# 2,Cake,1.0"), lines.subList(2, 5))
    }

    @Test
    fun monthlyAndYearlyBestsellersRankTheirPeriodsSales() {
        // Cake sells 4, Coffee 2 + 1 = 3, so Cake ranks first by quantity.
        sell(listOf(Line("Coffee", 2.0, 50.0), Line("Cake", 4.0, 80.0)))
        sell(listOf(Line("Coffee", 1.0, 50.0)))
        val month = Shop.start<ReportBestsellerMonthActivity>(Intent(main, ReportBestsellerMonthActivity::class.java)).get()
        Shop.until { month.rows.size == 2 }
        assertEquals(listOf("Cake", "Coffee"), laidOut(month.findViewById(R.id.recycler_view)).map { text(it, R.id.v_title) })

        val menu = reportMenu()
        // Menu row 4 opens the yearly bestsellers.
        laidOut(menu.findViewById(R.id.recycler_view))[4].performClick()
        val year = Shop.start<ReportBestsellerYearActivity>(shadowOf(menu).nextStartedActivity).get()
        Shop.until { year.rows.size == 2 }
        assertEquals(listOf(4.0, 3.0), year.rows.map { it.second.qty })
        val thisYear = Calendar.getInstance().get(Calendar.YEAR)
        val lines = csv(year, "report_yearly_bestsellers_$thisYear.csv")
        // Here the ranking header is on the second line of the file, one line earlier than in the
        // daily file.
        assertEquals(listOf("ลำดับ,รายการ,ยอดขาย", "# 1,Cake,4.0", "# 2,Coffee,3.0"), lines.subList(1, 4))
    }

    @Test
    fun monthlyPurchasesAndGeneralExpensesListOnlyThisMonthsRowsOfTheirKindAndExportTheMonth() {
        val service = ExpenseService(Shop.appSetting.businessId, Shop.appSetting.branchId)
        // Saves one expense of the given kind and date through the expense service. Each has a
        // single Milk item of 2 × 30 = 60, and the call waits for the saved row.
        fun bought(type: Expense.ExpenseType, day: Date) = answer<ExpenseRow> {
            service.save(ExpenseRow(null, Expense().apply {
                items = arrayListOf(Expense.ExpenseItem(null, "Milk", type, 2.0, 30.0)); amount = 60.0
                address_book_name = "Dairy"; desc = "weekly"
                year_month_day = day.toYearMonthDayInt(); created_at = day
            }), arrayListOf(), it)
        }
        bought(Expense.ExpenseType.buy_product, Date())
        bought(Expense.ExpenseType.general_expenses, Date())
        bought(Expense.ExpenseType.general_expenses, Date())
        // The last-year purchase must not show in this month's report.
        bought(Expense.ExpenseType.buy_product, lastYear())

        Shop.appSetting.hideAdsBannerToday()
        val menu = reportMenu()
        // Menu row 5 lists purchases. Of the four saved, only today's purchase is of that kind and
        // in this month, so exactly one row is expected.
        laidOut(menu.findViewById(R.id.recycler_view))[5].performClick()
        val report = Shop.start<ReportBuyProductMonthActivity>(shadowOf(menu).nextStartedActivity).get()
        val row = laidOut(report.findViewById(R.id.recycler_view)).single()
        val today = DateTimeUtils.toHumanDate(Date())
        assertEquals(listOf(today, "Dairy", 60.0.formatCurrencyWithSuffix(currency), "weekly"),
            listOf(R.id.v_date, R.id.v_address_book_name, R.id.v_amount, R.id.v_desc).map { text(row, it) })
        assertEquals(DateTimeUtils.toYearMonth(Date()), text(report.window.decorView, R.id.btn_date_picker))

        // The whole file is checked: two heading lines, the column header and the single purchase.
        val lines = csv(report, "report_buy_product_month_${DateTimeUtils.toFormat(Date(), "yyyy_MM")}.csv")
        assertEquals(listOf("Month Report - รายงานรายเดือน", "เวลา," + DateTimeUtils.toFormat(Date(), "MMMM-yyyy"),
            "วันที่,ร้าน,จำนวนเงิน,หมายเหตุ", "$today,Dairy,60.0,weekly"), lines)

        // the general expenses row lists the month's two other expenses
        laidOut(menu.findViewById(R.id.recycler_view))[6].performClick()
        // Row 6 opens the same screen class for general expenses and finds today's two.
        val general = Shop.start<ReportBuyProductMonthActivity>(shadowOf(menu).nextStartedActivity).get()
        assertEquals(2, laidOut(general.findViewById(R.id.recycler_view)).size)
    }

    @Test
    fun billHistoryListsPaidBillsNewestFirstAndOpensABillsDetail() {
        val first = sell(listOf(Line("Coffee", 2.0, 50.0, cost = 20.0)))
        // Moved one hour (3,600,000 ms) earlier, so the order by sale time is certain.
        soldAt(first, Date(System.currentTimeMillis() - 3_600_000L))
        // Amount 80 + 2 × 30 = 140, against a cost of 200 + 0, gives -60.
        val loss = sell(listOf(Line("Cake", 1.0, 80.0, cost = 200.0), Line("Tea", 2.0, 30.0)), method = PaymentMethod.qr_pay)

        val history = Shop.start<BillReportActivity>(Shop.drawer(main, R.id.nav_bill_report)).get()
        val rows = laidOut(history.findViewById(R.id.recycler_view))
        assertEquals(listOf(loss.data.bill_no, first.data.bill_no), rows.map { text(it, R.id.v_bill_no) })
        // Both rows show 60, but with different wording: the newest bill is -60, and the older one
        // is 100 − 40 = +60.
        assertEquals("ขาดทุน ${60.0.formatCurrency(currency)} ", text(rows[0], R.id.v_item_profit))
        assertEquals("กำไร ${60.0.formatCurrency(currency)} ", text(rows[1], R.id.v_item_profit))
        assertEquals(getString(R.string.qr_code), text(rows[0], R.id.v_payment_method))

        rows[0].performClick()
        val detail = Shop.start<BillDetailReportActivity>(shadowOf(history).nextStartedActivity).get()
        val page = detail.window.decorView
        assertEquals(listOf(loss.data.bill_no, 140.0.formatCurrency(currency), getString(R.string.qr_code)),
            listOf(text(page, R.id.v_bill_no), text(page, R.id.v_money_amount), text(page, R.id.v_payment_method)))
        val items = laidOut(detail.findViewById(R.id.recycler_view))
        // Item order on the detail screen is not fixed, so names and amounts are compared sorted.
        assertEquals(listOf("Cake", "Tea"), items.map { text(it, R.id.v_title) }.sorted())
        assertEquals(listOf(80.0, 60.0).map { it.formatCurrency(currency) }.sorted(), items.map { text(it, R.id.v_amount) }.sorted())
    }

    private fun getString(id: Int) = Shop.app.getString(id)
}

/** Helpers of the shift and report tests. */
internal object ReportShop {
    /** The rows [list] shows once laid out on a tall screen. */
    fun laidOut(list: RecyclerView): List<View> {
        // Runs pending work first, so the adapter holds the loaded rows before layout.
        Shop.idle()
        // A 20000-pixel exact height lets the RecyclerView create a child for every row in these
        // tests; only laid-out children are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * One sold line. `cost` is per unit and becomes the line's amount_cost as qty × cost.
     */
    class Line(val name: String, val qty: Double, val price: Double, val cost: Double = 0.0)

    /**
     * Rings [lines] up on the signed-in cashier's bill and checks it out, through BillManager as the cashier
     * and checkout screens do; returns the paid bill.
     */
    fun sell(lines: List<Line>, method: PaymentMethod = PaymentMethod.cash, discount: Double = 0.0): BillRow {
        val setting = Shop.appSetting
        /**
         * The bill is rung up for the user signed in with Firebase; `currentUser` must not be
         * null.
         */
        val user = answer<UserRow?> { UserService().getUser(FirebaseAuth.getInstance().currentUser!!.uid, it) }
        /**
         * Builds a BillManager and waits until `loadBillHolder` reports back, so `billHolder` is
         * set when it returns.
         */
        fun loaded() = BillManager(Shop.app, user, setting).also { m -> answer<Unit> { done -> m.loadBillHolder { done(Unit) } } }
        /**
         * Cleared before loading and again after checkout, so each sale starts with no current
         * bill id and leaves none behind.
         */
        setting.billIdCurrent = null
        val cashier = loaded()
        val billId = cashier.billHolder!!.billRow.id!!
        lines.forEach { l ->
            cashier.currentAddItem(BillItemRow(null, BillItem().apply {
                bill_id = billId; product_id = l.name.lowercase(); product_name = l.name
                // amount is qty × price, e.g. 2 × 50 = 100.
                qty = l.qty; price = l.price; amount = l.qty * l.price; amount_cost = l.qty * l.cost
            }))
        }
        /**
         * Waits for the sync so the second manager reads the bill with its items saved.
         */
        answer<Boolean> { done -> cashier.syncBill { changed, _ -> done(changed) } }
        val checkout = loaded()
        /**
         * The bill's total comes from the freshly loaded bill, not from summing the lines here.
         */
        val amount = checkout.billHolder!!.billRow.data.money_amount!!
        val params = BillSubmitParams().apply {
            // With a 20 discount on 120, the income and the amount received are both 100.
            moneyAmount = amount; moneyDiscount = discount; moneyIncome = amount - discount; moneyReceive = amount - discount
            paymentMethod = method
        }
        val paid = answer<BillRow> { checkout.checkOut(params, false, it) }
        setting.billIdCurrent = null
        return paid
    }
}
