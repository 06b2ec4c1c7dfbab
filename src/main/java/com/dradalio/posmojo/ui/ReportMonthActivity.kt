/*
 * Shows the paid bills of one chosen month for the current branch, with income and profit totals,
 * and exports them as a CSV file. After a login state change it sets up ads and the list, then
 * loads data. Each month or year change in the picker calls updateData, which asks BillService for
 * that month's date range and tags the request with a counter so only the newest answer reaches
 * the adapter. The adapter's dataSet is the single source for the on-screen totals, the rows and
 * the CSV. Export goes through the system document picker: downloadCSV asks for a file,
 * onActivityResult opens it and writeIt fills it from the current dataSet.
 */
package com.dradalio.posmojo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.formatCurrency
import com.dradalio.base.toCsvColumn
import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.ads.BannerAds
import com.dradalio.libs.ads.InterstitialAds
import com.dradalio.libs.ads.RewardedAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.pojo.Bill
import com.dradalio.posmojo.firebase.pojo.BillRow
import com.dradalio.posmojo.statics.PaymentMethod
import com.whiteelephant.monthpicker.MonthPickerDialog
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.util.Calendar
import java.util.Date
import kotlin.math.absoluteValue

class ReportMonthActivity : BaseChildAuthActivity() {
    override fun getTag() = javaClass.simpleName
    /**
     * Joined with myCalendar formatted as yyyy_MM, this gives a file name such as
     * report_month_2024_02.csv.
     */
    private var prefixFileName = "report_month_"
    private lateinit var mBillService: BillService
    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter
    /**
     * Stays null, like mInterstitialAds, when the banner is hidden for this user.
     */
    private var mRewardedAds: RewardedAds? = null
    private var mInterstitialAds: InterstitialAds? = null
    private lateinit var monthPicker: MonthPickerDialog

    /**
     * Zero-based like Calendar.MONTH, so 0 is January. The picker listeners write it and
     * getDateRange reads it.
     */
    private var selectedMonth = 0
    private var selectedYear = 0
    /**
     * The current year, used as the upper limit of the picker's year range.
     */
    private var maxYear = 0

    /**
     * Holds the first day of the last accepted month; it names and heads the CSV. Until the first
     * load finishes it holds today.
     */
    private var myCalendar = Calendar.getInstance()
    /**
     * Incremented once per updateData call; each callback compares its captured id against this to
     * spot stale answers.
     */
    private var mLoadRequestId = 0
    /**
     * Set only when a load is accepted, so updateUi, which reads it, runs only after that.
     */
    private lateinit var startDate: Date
    private lateinit var mBannerAds: BannerAds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_month)
        title = getString(R.string.report)
        initApp()
        // updateData's callback writes into mRecycleViewAdapter, so the adapter must be created
        // before the first load starts.
        setOnLoginStateChanged {
            initAds()
            initRecycleView()
            updateData()

            // Another branch's data can be viewed but not exported, so the download button is
            // removed.
            if (isOnOtherBranchMode()) {
                findViewById<Button>(R.id.btn_download_csv).visibility = View.GONE
            }
        }
    }

    override fun initApp() {
        // Bills are queried only within the business and branch held by appSetting at this moment.
        mBillService = BillService(
            appSetting.businessId,
            appSetting.branchId
        )
        // Must run before the button listeners are used, because the date button shows
        // monthPicker.
        initMonthPicker()

        findViewById<Button>(R.id.btn_date_picker).setOnClickListener { monthPicker.show() }
        findViewById<Button>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_download_csv).setOnClickListener { downloadCSV() }
    }

    private fun initAds() {
        // When the banner is hidden, no ad objects are created, mBannerAds stays uninitialized and
        // the other two stay null.
        if (!appSetting.isHideAdsBanner(mFirebaseUser.uid)) {
            mBannerAds = BannerAds(this, findViewById(R.id.adView))
            mRewardedAds = RewardedAds(this)
            mInterstitialAds = InterstitialAds(this)
        }

        // mBannerAds is lateinit, so this check avoids an access error when the branch above was
        // skipped.
        if (::mBannerAds.isInitialized) {
            // Opening the banner removes it and records in appSetting that banners are hidden for
            // the rest of today.
            mBannerAds.setOnAdOpened {
                mBannerAds.removeAds()
                appSetting.hideAdsBannerToday()
            }
            mBannerAds.loadAds()
        }
    }

    private fun initMonthPicker() {
        val calendar: Calendar = Calendar.getInstance()
        selectedMonth = calendar.get(Calendar.MONTH)
        selectedYear = calendar.get(Calendar.YEAR)
        maxYear = calendar.get(Calendar.YEAR)

        val today = calendar.time
        myCalendar.time = today

        // The picker starts on the current month and year. Loading follows the month and year
        // change listeners, not the dialog's set listener.
        monthPicker = MonthPickerDialog.Builder(this,
            MonthPickerDialog.OnDateSetListener { selectedMonth, selectedYear -> },
            selectedYear, selectedMonth
        )
            .setTitle(getString(R.string.choose_month_and_year))
            .setYearRange(2000, maxYear)
            .setOnMonthChangedListener(MonthPickerDialog.OnMonthChangedListener { selectedMonth ->
                this@ReportMonthActivity.selectedMonth = selectedMonth
                // Each change starts a new query. Results from an older pick are ignored.
                updateData()
            }).setOnYearChangedListener(MonthPickerDialog.OnYearChangedListener { selectedYear ->
                this@ReportMonthActivity.selectedYear = selectedYear
                // Changing both month and year runs two loads; an answer that arrives after a
                // newer request has started is dropped.
                updateData()
            })
            .build()
    }

    private fun updateData() {

        val pairDate = getDateRange()
        // Incremented before the query so the callback captures the id of this request.
        val requestId = ++mLoadRequestId
        showLoading()
        mBillService.findAllPaid(pairDate.first, pairDate.second) {
            // Loading is hidden for every answer, stale ones included, because this runs before
            // the stale check.
            hideLoading()
            // For example, picking January then February quickly gives ids 1 and 2; if answer 1
            // arrives after request 2 was issued, 1 != 2 and it is dropped.
            if (requestId != mLoadRequestId) return@findAllPaid
            mRecycleViewAdapter.updateData(it)
            // startDate and myCalendar change only with an accepted result, so the button label
            // and CSV name match the rows shown.
            startDate = pairDate.first
            myCalendar.time = startDate
            updateUi()
        }
    }


    /**
     * Builds the search window for the selected month, from the first day at 00:00:00 to the last
     * day at 23:59:59.999. selectedMonth is zero-based like Calendar.MONTH, so month 1 of 2024
     * gives Feb 1 00:00:00.000 to Feb 29 23:59:59.999.
     */
    private fun getDateRange(): Pair<Date, Date> {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, selectedYear)
        calendar.set(Calendar.MONTH, selectedMonth)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        val startDate = Calendar.getInstance()
        startDate.time = calendar.time

        val lastDate = Calendar.getInstance()
        lastDate.time = calendar.time
        // The maximum day is taken from the first-of-month calendar, so it follows that month and
        // year, e.g. 28 for February 2023.
        lastDate.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        lastDate.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY))
        lastDate.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND))
        lastDate.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE))
        lastDate.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND))

        return Pair(startDate.time, lastDate.time)
    }

    private fun downloadCSV() {
        // ACTION_CREATE_DOCUMENT lets the user choose where to save; the chosen URI comes back in
        // onActivityResult under CREATE_CSV_FILE_REQUEST_CODE.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.type = "text/csv"
        intent.putExtra(
            Intent.EXTRA_TITLE,
            prefixFileName + DateTimeUtils.toFormat(
                myCalendar.time,
                "yyyy_MM"
            ) + ".csv"
        )
        startActivityForResult(intent, CREATE_CSV_FILE_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the CSV request is handled; the result of the bill detail screen is passed to super
        // alone.
        if (requestCode == CREATE_CSV_FILE_REQUEST_CODE && resultCode == RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            try {
                // A missing intent, URI or output stream throws here and ends in the catch block
                // with an error toast.
                val uri: Uri = data!!.data!!
                BufferedWriter(OutputStreamWriter(contentResolver.openOutputStream(uri)!!)).use { writeIt(it) }
            } catch (e: Exception) {
                Log.e(getTag(), "exception", e)
                // writeIt may have shown the loading view before failing, so it is hidden here.
                hideLoading()
                val toast =
                    Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }


    /**
     * Writes a summary block of label,value rows, then a header row and one row per bill in list
     * order. The data is whatever the adapter currently holds, not a new query.
     */
    private fun writeIt(bufferedWriter: BufferedWriter) {
        showLoading()


        //  ข้อมูล (สรุป)
        bufferedWriter.write("Month Report - รายงานรายเดือน")
        bufferedWriter.newLine()
        // Month name and year of the loaded month, e.g. February-2024.
        bufferedWriter.write("เวลา," + DateTimeUtils.toFormat(myCalendar.time, "MMMM-yyyy"))
        bufferedWriter.newLine()
        // Null amounts count as 0.0, so amounts 100, null and 50 give 150.
        bufferedWriter.write("มูลค่ารวม," + (mRecycleViewAdapter.dataSet.sumByDouble { it.data.money_amount ?: 0.0 }).toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("ส่วนลดรวม," + (mRecycleViewAdapter.dataSet.sumByDouble { it.data.money_discount ?: 0.0 }).toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("ส่วนลดขายส่งรวม," + (mRecycleViewAdapter.dataSet.sumByDouble { it.data.money_discount_wholesale ?: 0.0 }).toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("ส่วนลดโปรโมชั่นรวม," + (mRecycleViewAdapter.dataSet.sumByDouble { it.data.money_discount_promotion ?: 0.0 }).toCsvColumn())
        bufferedWriter.newLine()

        bufferedWriter.write("รับเงินรวม," + (mRecycleViewAdapter.dataSet.sumByDouble { it.data.money_income ?: 0.0 }).toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("ต้นทุนรวม," + (mRecycleViewAdapter.dataSet.sumByDouble { it.data.money_cost ?: 0.0 }).toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("กำไรรวม," + (mRecycleViewAdapter.dataSet.sumByDouble { it.data.money_profit ?: 0.0 }).toCsvColumn())
        bufferedWriter.newLine()


        //  Header (ข้อมูลรายการบิล)
        bufferedWriter.write("วันเวลา,เลขที่บิล,ชื่อผู้ซื้อ,วิธีการชำระ,ยอดเงินรวม,ส่วนลด,ส่วนลดขายส่ง,ส่วนลดโปรโมชั่น,รายรับ,ต้นทุน,กำไร")
        bufferedWriter.newLine()
        //  ข้อมูล (รายการบิล)
        for (row in mRecycleViewAdapter.dataSet) {
            // Eleven columns in the same order as the header row, each converted by toCsvColumn.
            val str = arrayOf(
                row.data.checkout_at.toCsvColumn(),
                row.data.bill_no.toCsvColumn(),
                row.data.customer_name.toCsvColumn(),
                row.data.payment_method?.name.toCsvColumn(),
                row.data.money_amount.toCsvColumn(),
                row.data.money_discount.toCsvColumn(),
                row.data.money_discount_wholesale.toCsvColumn(),
                row.data.money_discount_promotion.toCsvColumn(),
                row.data.money_income.toCsvColumn(),
                row.data.money_cost.toCsvColumn(),
                row.data.money_profit.toCsvColumn()
            )

            bufferedWriter.write(str.joinToString(","))
            bufferedWriter.newLine()
        }

        // Finish
        bufferedWriter.flush()
        bufferedWriter.close()
        hideLoading()
    }


    /// Recycle View Functions
    fun initRecycleView() {
        // A tapped row opens the bill detail screen for that BillRow.
        mRecycleViewAdapter = MyRecycleViewAdapter(this.baseContext, this) { startBillDetailReportActivity(it) }
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false

        val linearLayoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = mRecycleViewAdapter

        updateDate()
    }

    // Navigation Detail Item
    fun startBillDetailReportActivity(billRow: BillRow) {
        val i = Intent(this, BillDetailReportActivity::class.java)
        i.putExtra("bill_row", billRow)
        startActivityForResult(i, REQUEST_CODE_BILL_REPORT)
    }

    /// UpdateMonth
    private fun updateUi() {
        // The displayed total is the sum of money_income, not money_amount.
        findViewById<TextView>(R.id.v_summary_amount).text =
            mRecycleViewAdapter.summaryIncome().formatCurrency(this.appSetting.branchCurrency)
        // Shows the year and month of the accepted load on the picker button.
        findViewById<Button>(R.id.btn_date_picker).text = DateTimeUtils.toYearMonth(startDate)

        // In other-branch mode the profit total is hidden, like the per-row profit.
        if (isOnOtherBranchMode()) {
            findViewById<TextView>(R.id.v_summary_profit).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.v_summary_profit).text =
                mRecycleViewAdapter.summaryProfit().formatCurrency(this.appSetting.branchCurrency)
        }
    }

    private fun updateDate() {

    }

    /// RecycleView
    /**
     * Also lists the bill history (BillReportActivity): [activity] gives the settings and the branch
     * mode, [open] takes a tapped bill.
     */
    class MyRecycleViewAdapter(val context: Context, private val activity: BaseChildAuthActivity, private val open: (BillRow) -> Unit) :
        RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {

        /**
         * updateData stores the caller's list itself rather than a copy.
         */
        var dataSet = ArrayList<BillRow>()

        fun updateData(billRows: ArrayList<BillRow>) {
            dataSet = billRows
            // Rebinds every row, since the whole list may have changed.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_bill_report_linear, parent, false)
            return ListViewHolder(view)
        }

        override fun getItemCount() = dataSet.size

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View) :
            RecyclerView.ViewHolder(rowView) {

            fun bindView(position: Int) {
                var row = dataSet[position]

                rowView.findViewById<TextView>(R.id.v_bill_no).text = row.data.bill_no
                rowView.findViewById<TextView>(R.id.v_checkout_at_date).text = DateTimeUtils.toHumanDate(row.data.checkout_at)
                rowView.findViewById<TextView>(R.id.v_checkout_at_time).text = DateTimeUtils.toHumanTime(row.data.checkout_at)
                // Each row shows money_amount, the value before discounts, although the screen
                // total uses money_income.
                rowView.findViewById<TextView>(R.id.v_money_income).text = row.data.money_amount.formatCurrency(activity.appSetting.branchCurrency)
                rowView.findViewById<TextView>(R.id.v_payment_method).text = getPaymentMethodText(row.data)
                var creator = rowView.findViewById<TextView>(R.id.v_creator)
                // The seller line appears only when a creator name is set and not blank.
                if (row.data.user_name_creator.isNullOrBlank()) {
                    creator.visibility = View.GONE
                } else {
                    creator.text = context.getString(R.string.seller) + " : " + row.data.user_name_creator
                    creator.visibility = View.VISIBLE
                }


                if (activity.isOnOtherBranchMode()) {
                    rowView.findViewById<TextView>(R.id.v_item_profit).visibility = View.GONE
                } else {
                    rowView.findViewById<TextView>(R.id.v_item_profit).run {
                        // A null profit counts as 0 and takes the non-negative branch; a profit of
                        // -25 is shown as a loss of 25 in the warning color.
                        if ((row.data.money_profit ?: 0.0) < 0) {
                            setTextColor(context.getColor(R.color.stock_warning))
                            // The !! cannot throw here because a null was mapped to 0.0 and failed
                            // the test above.
                            text = "ขาดทุน ${(row.data.money_profit!!.absoluteValue).formatCurrency(activity.appSetting.branchCurrency)} "
                        } else {
                            setTextColor(context.getColor(R.color.stock_normal))
                            text = "กำไร ${row.data.money_profit.formatCurrency(activity.appSetting.branchCurrency)} "
                        }
                    }
                }
                rowView.findViewById<TextView>(R.id.v_details).text = getDetail(row.data)
                rowView.setOnClickListener { open(row) }
            }
        }

        fun getDetail(bill: Bill): String {
            // Matches the exact value 0.0; a null discount falls to the else branch. Values are
            // plain %s text, not currency formatted.
            return when(bill.money_discount) {
                0.0 -> String.format("มูลค่า %s ", bill.money_amount)
                else -> String.format("มูลค่า %s ลด %s ชำระ %s", bill.money_amount, bill.money_discount, bill.money_income)
            }
        }

        fun getPaymentMethodText(bill: Bill): String {
            return when (bill.payment_method) {
                // Only qr_pay gets the QR label; any other value, null included, shows cash.
                PaymentMethod.qr_pay -> context.resources.getString(R.string.qr_code)
                else -> context.resources.getString(R.string.cash)
            }
        }

        /**
         * Null income counts as 0, as in the CSV totals.
         */
        fun summaryIncome(): Double {
            return dataSet.sumByDouble { row -> row.data.money_income ?: 0.0 }
        }

        fun summaryProfit(): Double {
            return dataSet.sumByDouble { row -> row.data.money_profit ?: 0.0 }
        }
    }

    /**
     * These codes tell the two launched screens' results apart in onActivityResult.
     */
    companion object {
        const val CREATE_CSV_FILE_REQUEST_CODE = 8004;
        const val REQUEST_CODE_BILL_REPORT = 9015;
    }
}
