/*
 * Shows a yearly list of paid bills for the current branch and can export them as a CSV file.
 * After login, initRecycleView builds the adapter, and updateData then fetches bills for the range
 * from getDateRange into it. The year picker changes selectedYear and myCalendar together and
 * reloads the data. The totals on screen and the CSV rows both read the adapter's dataSet, so an
 * export holds whatever year was loaded last. The CSV path runs from a system create-document
 * picker into onActivityResult and then writeIt.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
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
import com.dradalio.posmojo.statics.RequestCode

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.util.Calendar
import java.util.Date

import kotlin.math.abs

class ReportYearActivity : BaseChildAuthActivity() {
    /**
     * Built once in initDialogList; each tap on the year button shows it again.
     */
    private lateinit var tableListDialogList: DialogList
    /**
     * Starts at the current time; only its YEAR field is changed, so it also supplies the month in
     * the CSV file name and the year in the CSV header.
     */
    private var myCalendar: Calendar = Calendar.getInstance()
    private lateinit var mBannerAds: BannerAds
    /**
     * These stay null when banner ads are hidden for this user, which is why they are nullable and
     * the banner is lateinit.
     */
    private var mInterstitialAds: InterstitialAds? = null
    private var mRewardedAds: RewardedAds? = null
    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter
    private lateinit var mBillService: BillService
    /**
     * Starts as the current year, so the first load covers this year before the picker is used.
     */
    private var selectedYear: Int = myCalendar.get(Calendar.YEAR)
    private var prefixFileName = "report_year_"

    /**
     * Views and the bill service are set up at once, but ads, the list and the first fetch wait
     * for the login callback. initRecycleView must run before updateData there, because the fetch
     * callback uses the lateinit adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_report_year)
        title = getString(R.string.report)

        initApp()

        setOnLoginStateChanged {
            initAds()
            initRecycleView()
            updateData()
            // In other-branch mode the CSV button is hidden, so no export can be started from that
            // screen.
            if (isOnOtherBranchMode()) {
                findViewById<Button>(R.id.btn_download_csv).visibility = View.GONE
            }
        }
    }

    /**
     * The bill service is tied to the business and branch in appSetting at this point, so every
     * fetch on this screen queries that branch.
     */
    override fun initApp() {
        mBillService = BillService(appSetting.businessId, appSetting.branchId)
        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.btn_download_csv).setOnClickListener {
            downloadCSV()
        }
        initDialogList()
    }

    /**
     * The banner is only built when it is not hidden for this user; the isInitialized check then
     * keeps the lateinit banner from being touched when it was skipped.
     */
    private fun initAds() {
        if (!appSetting.isHideAdsBanner(mFirebaseUser.uid)) {
            mBannerAds = BannerAds(this, findViewById(R.id.adView))
            mRewardedAds = RewardedAds(this)
            mInterstitialAds = InterstitialAds(this)
        }
        if (this::mBannerAds.isInitialized) {
            // Opening an ad removes the banner and hides banners for the rest of the day through
            // appSetting.
            mBannerAds.setOnAdOpened {
                mBannerAds.removeAds()
                appSetting.hideAdsBannerToday()
            }
            mBannerAds.loadAds()
        }
    }

    /**
     * The list holds one entry per year from 2019 up to the current year, with the same text as
     * label and value. The callback's index points into that list, so index 2 gives 2021.
     */
    private fun initDialogList() {
        val currentMinYear = myCalendar.get(Calendar.YEAR)
        val yearList = ArrayList<Pair<String, String>>()
        (2019..currentMinYear).forEach {
            yearList.add(Pair(it.toString(), it.toString()))
        }
        tableListDialogList = DialogList(
            this,
            getString(R.string.year),
            yearList,
            {
                selectedYear = yearList[it].second.toInt()
                // myCalendar is kept in step with selectedYear so the file name and CSV header
                // show the year that is loaded.
                myCalendar.set(Calendar.YEAR, selectedYear)
                updateData()
            },
        )
        findViewById<Button>(R.id.btn_year_picker).setOnClickListener {
            tableListDialogList.show()
        }
    }

    /**
     * The loading indicator is hidden only in the fetch callback. The adapter is refreshed before
     * updateUi, which reads its totals.
     */
    private fun updateData() {
        val (dateStart, dateEnd) = getDateRange()
        showLoading()
        mBillService.findAllPaid(dateStart, dateEnd) {
            hideLoading()
            mRecycleViewAdapter.updateData(it)
            updateUi()
        }
    }

    /**
     * For selectedYear this yields January 1 at 00:00:00.000 through December 31 at 23:59:59.999.
     * The end uses the largest field values read from calendarStart: 31 days from January, which
     * December shares, then 23 hours, 59 minutes, 59 seconds and 999 ms.
     */
    private fun getDateRange(): Pair<Date, Date> {
        val calendarStart = Calendar.getInstance()
        calendarStart.set(Calendar.YEAR, selectedYear)
        calendarStart.set(Calendar.MONTH, 0)
        calendarStart.set(Calendar.DATE, 1)
        calendarStart.set(Calendar.HOUR_OF_DAY, 0)
        calendarStart.set(Calendar.SECOND, 0)
        calendarStart.set(Calendar.MINUTE, 0)
        calendarStart.set(Calendar.MILLISECOND, 0)

        // dateStart is a second Calendar holding the same instant as calendarStart.
        val dateStart = Calendar.getInstance()
        dateStart.time = calendarStart.time

        val calendarTo = Calendar.getInstance()
        calendarTo.set(Calendar.YEAR, selectedYear)
        calendarTo.set(Calendar.MONTH, 11)
        calendarTo.set(Calendar.DATE, calendarStart.getActualMaximum(Calendar.DATE))
        calendarTo.set(Calendar.HOUR_OF_DAY, calendarStart.getActualMaximum(Calendar.HOUR_OF_DAY))
        calendarTo.set(Calendar.SECOND, calendarStart.getActualMaximum(Calendar.SECOND))
        calendarTo.set(Calendar.MINUTE, calendarStart.getActualMaximum(Calendar.MINUTE))
        calendarTo.set(Calendar.MILLISECOND, calendarStart.getActualMaximum(Calendar.MILLISECOND))

        val dateEnd = calendarTo.time
        return Pair(dateStart.time, dateEnd)
    }

    private fun downloadCSV() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            type = "text/csv"
            // The name uses selectedYear and the month the screen was opened, e.g.
            // report_year_2024_03.csv.
            putExtra(Intent.EXTRA_TITLE, "$prefixFileName${
                DateTimeUtils.toFormat(
                    myCalendar.time,
                    "yyyy_MM"
                )
            }.csv")
        }
        // Request code ACTION_CREATE_DOCUMENT must match the check in onActivityResult, or the chosen file is never
        // written.
        startActivityForResult(intent, RequestCode.ACTION_CREATE_DOCUMENT)
    }

    /**
     * Only the CSV request with RESULT_OK is handled. A cancelled picker writes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RequestCode.ACTION_CREATE_DOCUMENT && resultCode == Activity.RESULT_OK) {
            try {
                // A missing result Intent, Uri or output stream throws here and ends up in the
                // catch below, which logs it, clears the loading state and shows a short toast.
                val uri = data!!.data!!
                val stream = contentResolver.openOutputStream(uri)!!
                // use closes the writer even when writeIt throws.
                BufferedWriter(OutputStreamWriter(stream)).use { writeIt(it) }
            } catch (e: Exception) {
                Log.e(getTag(), "exception", e)
                hideLoading()
                Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Writes a shorter report than writeIt: the same title and year lines, five total lines, and
     * one line per bill with its time, number, buyer, payment method, amount, discount and income.
     */
    private fun writeIt1(bufferedWriter: BufferedWriter) {
        showLoading()
        bufferedWriter.write("Month Report - รายงานรายปี")
        bufferedWriter.newLine()
        bufferedWriter.write("เวลา," + DateTimeUtils.toFormat(myCalendar.time, "yyyy"))
        bufferedWriter.newLine()
        // Each total sums one field over the loaded bills, and a null field counts as 0.0.
        bufferedWriter.write("มูลค่ารวม," + mRecycleViewAdapter.dataSet.sumOf {
            it.data.money_income ?: 0.0
        }.toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("ส่วนลดรวม," + mRecycleViewAdapter.dataSet.sumOf {
            it.data.money_discount ?: 0.0
        }.toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("รับเงินรวม," + mRecycleViewAdapter.dataSet.sumOf {
            it.data.money_income ?: 0.0
        }.toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("ต้นทุนรวม," + mRecycleViewAdapter.dataSet.sumOf {
            it.data.money_cost ?: 0.0
        }.toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("กำไรรวม," + mRecycleViewAdapter.dataSet.sumOf {
            it.data.money_profit ?: 0.0
        }.toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("วันเวลา,เลขที่บิล,ชื่อผู้ซื้อ,วิธีการชำระ,ยอดเงินรวม,ส่วนลด,รายรับ,ต้นทุน,กำไร")
        bufferedWriter.newLine()
        mRecycleViewAdapter.dataSet.forEach { billRow ->
            val cols = arrayListOf(
                billRow.data.checkout_at.toCsvColumn(),
                billRow.data.bill_no.toCsvColumn(),
                billRow.data.customer_name.toCsvColumn(),
                billRow.data.payment_method?.name.toCsvColumn(),
                billRow.data.money_amount.toCsvColumn(),
                billRow.data.money_discount.toCsvColumn(),
                billRow.data.money_income.toCsvColumn(),
            ).joinToString(",")
            bufferedWriter.write(cols)
            bufferedWriter.newLine()
        }
        bufferedWriter.flush()
        bufferedWriter.close()
        hideLoading()
    }

    /**
     * Writes the export: a title line, a year line, seven "label,value" total lines, a column
     * header, then one comma-joined line per loaded bill. Each cell goes through toCsvColumn, and
     * the payment method is written by its enum name.
     */
    private fun writeIt(bufferedWriter: BufferedWriter) {
        showLoading()
        bufferedWriter.write("Month Report - รายงานรายปี")
        bufferedWriter.newLine()
        bufferedWriter.write("เวลา," + DateTimeUtils.toFormat(myCalendar.time, "yyyy"))
        bufferedWriter.newLine()
        // Totals count a null field as 0.0. For two bills with amounts 100.0 and null, this line
        // gets 100.0.
        bufferedWriter.write("มูลค่ารวม," + mRecycleViewAdapter.dataSet.sumOf {
            it.data.money_amount ?: 0.0
        }.toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("ส่วนลดรวม," + mRecycleViewAdapter.dataSet.sumOf {
            it.data.money_discount ?: 0.0
        }.toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("ส่วนลดขายส่งรวม," + mRecycleViewAdapter.dataSet.sumOf {
            it.data.money_discount_wholesale ?: 0.0
        }.toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("ส่วนลดโปรโมชั่นรวม," + mRecycleViewAdapter.dataSet.sumOf {
            it.data.money_discount_promotion ?: 0.0
        }.toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("รับเงินรวม," + mRecycleViewAdapter.dataSet.sumOf {
            it.data.money_income ?: 0.0
        }.toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("ต้นทุนรวม," + mRecycleViewAdapter.dataSet.sumOf {
            it.data.money_cost ?: 0.0
        }.toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("กำไรรวม," + mRecycleViewAdapter.dataSet.sumOf {
            it.data.money_profit ?: 0.0
        }.toCsvColumn())
        bufferedWriter.newLine()
        bufferedWriter.write("วันเวลา,เลขที่บิล,ชื่อผู้ซื้อ,วิธีการชำระ,ยอดเงินรวม,ส่วนลด,ส่วนลดขายส่ง,ส่วนลดโปรโมชั่น,รายรับ,ต้นทุน,กำไร")
        bufferedWriter.newLine()
        // Rows follow the adapter's order, which is the order the bill service returned.
        mRecycleViewAdapter.dataSet.forEach { billRow ->
            val cols = arrayListOf(
                billRow.data.checkout_at.toCsvColumn(),
                billRow.data.bill_no.toCsvColumn(),
                billRow.data.customer_name.toCsvColumn(),
                billRow.data.payment_method?.name.toCsvColumn(),
                billRow.data.money_amount.toCsvColumn(),
                billRow.data.money_discount.toCsvColumn(),
                billRow.data.money_discount_wholesale.toCsvColumn(),
                billRow.data.money_discount_promotion.toCsvColumn(),
                billRow.data.money_income.toCsvColumn(),
                billRow.data.money_cost.toCsvColumn(),
                billRow.data.money_profit.toCsvColumn(),
            ).joinToString(",")
            bufferedWriter.write(cols)
            bufferedWriter.newLine()
        }
        bufferedWriter.flush()
        bufferedWriter.close()
        hideLoading()
    }

    /**
     * baseContext is passed to the adapter, which uses it only to inflate rows.
     */
    fun initRecycleView() {
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)

        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = mRecycleViewAdapter
        // updateDate has an empty body, so this call changes nothing.
        updateDate()
    }

    /**
     * Passes the whole BillRow under the key "bill_row". onActivityResult here only acts on the
     * CSV request code, so the result for this request code goes only to the base class.
     */
    fun startBillDetailReportActivity(billRow: BillRow) {
        val startIntent = Intent(this, BillDetailReportActivity::class.java)
        startIntent.putExtra("bill_row", billRow)
        startActivityForResult(startIntent, RequestCode.BILL_DETAIL_REPORT_ACTIVITY)
    }

    /**
     * The amount view shows the income total, not the sum of amounts. In other-branch mode the
     * profit view is hidden; otherwise it shows the profit total.
     */
    private fun updateUi() {
        findViewById<TextView>(R.id.v_summary_amount).apply {
            text = mRecycleViewAdapter.summaryIncome()
                .formatCurrency(appSetting.branchCurrency)
        }
        findViewById<Button>(R.id.btn_year_picker).apply {
            text = selectedYear.toString()
        }
        if (isOnOtherBranchMode()) {
            findViewById<TextView>(R.id.v_summary_profit).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.v_summary_profit).apply {
                text = mRecycleViewAdapter.summaryProfit()
                    .formatCurrency(appSetting.branchCurrency)
            }
        }
    }

    private fun updateDate() {

    }

    /**
     * The bills are kept as the list handed to updateData, and both the screen totals and the CSV
     * export read from it.
     */
    inner class MyRecycleViewAdapter(val context: Context) :
        RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {

        var dataSet: ArrayList<BillRow> = ArrayList()

        /**
         * notifyDataSetChanged rebinds every row, since the old and new lists are not compared.
         */
        fun updateData(billRows: ArrayList<BillRow>) {
            this.dataSet = billRows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            return ListViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.item_bill_report_linear, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        /**
         * Only a discount equal to exactly 0.0 gives the short amount-only text; any other value
         * gives amount, discount and income.
         */
        fun getDetail(bill: Bill): String {
            return if (bill.money_discount == 0.0) {
                String.format("มูลค่า %s ", bill.money_amount)
            } else {
                String.format(
                    "มูลค่า %s ลด %s ชำระ %s",
                    bill.money_amount,
                    bill.money_discount,
                    bill.money_income,
                )
            }
        }

        /**
         * Only qr_pay maps to the QR label; every other value of payment_method gets the cash
         * label.
         */
        fun getPaymentMethodText(bill: Bill): String {
            return if (bill.payment_method == PaymentMethod.qr_pay) {
                resources.getString(R.string.qr_code)
            } else {
                resources.getString(R.string.cash)
            }
        }

        /**
         * Null incomes count as 0.0. For bills with incomes 50.0, null and 20.0 this returns 70.0.
         */
        fun summaryIncome(): Double {
            var v = 0.0
            dataSet.forEach {
                v += it.data.money_income ?: 0.0
            }
            return v
        }

        /**
         * Null profits count as 0.0, so a list of only null profits gives 0.0.
         */
        fun summaryProfit(): Double {
            var v = 0.0
            dataSet.forEach {
                v += it.data.money_profit ?: 0.0
            }
            return v
        }

        inner class ListViewHolder(val rowView: View) :
            RecyclerView.ViewHolder(rowView) {

            /**
             * Row views are reused, so each branch below sets visibility and colour itself rather
             * than relying on the layout's defaults.
             */
            fun bindView(position: Int) {
                val billRow = dataSet[position]
                rowView.findViewById<TextView>(R.id.v_bill_no).text = billRow.data.bill_no
                rowView.findViewById<TextView>(R.id.v_checkout_at_date).text =
                    DateTimeUtils.toHumanDate(billRow.data.checkout_at)
                rowView.findViewById<TextView>(R.id.v_checkout_at_time).text =
                    DateTimeUtils.toHumanTime(billRow.data.checkout_at)
                // This view shows the bill's money_amount, while the screen total uses
                // money_income.
                rowView.findViewById<TextView>(R.id.v_money_income).text =
                    billRow.data.money_amount.formatCurrency(appSetting.branchCurrency)
                rowView.findViewById<TextView>(R.id.v_payment_method).text =
                    getPaymentMethodText(billRow.data)
                // Blank or null creator names hide the seller line; otherwise it is made visible
                // again, in case a reused row had hidden it.
                if (billRow.data.user_name_creator.isNullOrBlank()) {
                    rowView.findViewById<TextView>(R.id.v_creator).visibility = View.GONE
                } else {
                    rowView.findViewById<TextView>(R.id.v_creator).apply {
                        text = getString(R.string.seller) + " : " + billRow.data.user_name_creator
                        visibility = View.VISIBLE
                    }
                }

                if (isOnOtherBranchMode()) {
                    rowView.findViewById<TextView>(R.id.v_item_profit).visibility = View.GONE
                } else {
                    // A null profit counts as 0.0 and takes the normal branch. A profit of -50.0
                    // takes this branch and shows 50.0 with the loss label and the warning colour.
                    if ((billRow.data.money_profit ?: 0.0) < 0.0) {
                        rowView.findViewById<TextView>(R.id.v_item_profit).apply {
                            setTextColor(getColor(R.color.stock_warning))
                            text = String.format(
                                "ขาดทุน %s ",
                                abs(billRow.data.money_profit!!).formatCurrency(appSetting.branchCurrency)
                            )
                        }
                    } else {
                        rowView.findViewById<TextView>(R.id.v_item_profit).apply {
                            setTextColor(getColor(R.color.stock_normal))
                            text = String.format(
                                "กำไร %s ",
                                billRow.data.money_profit.formatCurrency(appSetting.branchCurrency)
                            )
                        }
                    }
                }

                rowView.findViewById<TextView>(R.id.v_details).text = getDetail(billRow.data)
                // A tap opens the detail screen for this row's bill.
                rowView.setOnClickListener {
                    startBillDetailReportActivity(billRow)
                }
            }
        }

    }

}
