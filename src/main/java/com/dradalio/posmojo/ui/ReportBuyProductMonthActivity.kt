/*
 * Lists one month's expense rows in a RecyclerView and exports them as a CSV file. The intent
 * extra "expense_type" chooses between general expenses and product purchases. Loading starts only
 * inside the login-state callback: the ads are set up, then the adapter, then the first query
 * runs. Every month or year change in the picker stores the new value and reloads through
 * updateData, which drops any reply that has been overtaken by a newer request. The CSV export
 * writes out the adapter's current rows to a document the user picks, and uses myCalendar for the
 * file name and the month in the header.
 */
package com.dradalio.posmojo.ui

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
import com.google.android.gms.ads.AdView
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toCsvColumn
import com.dradalio.base.toDate
import com.dradalio.base.toHumanDate
import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.ads.BannerAds
import com.dradalio.libs.ads.InterstitialAds
import com.dradalio.libs.ads.RewardedAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ExpenseService
import com.dradalio.posmojo.firebase.pojo.Expense
import com.dradalio.posmojo.firebase.pojo.ExpenseRow
import com.dradalio.posmojo.statics.RequestCode
import com.whiteelephant.monthpicker.MonthPickerDialog
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.util.Calendar
import java.util.Date

class ReportBuyProductMonthActivity : BaseChildAuthActivity() {
    /**
     * Holds the first instant of the month that was last loaded successfully, so the CSV name and
     * header always match the listed rows rather than a pending picker choice.
     */
    private var myCalendar = Calendar.getInstance()

    /**
     * Assigned only when a query reply is accepted, and updateUi reads it after that assignment.
     */
    private lateinit var startDate: Date
    lateinit var mBannerAds: BannerAds

    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter

    private lateinit var monthPicker: MonthPickerDialog
    private var selectedMonth: Int = 0
    private var selectedYear: Int = 0
    private var maxYear: Int = 0
    /**
     * Counts load requests; each reply compares the id it captured against this value to tell
     * whether a newer request has started since.
     */
    private var mLoadRequestId = 0

    private lateinit var mInterstitialAds: InterstitialAds
    private lateinit var mRewardedAds: RewardedAds

    private lateinit var mExpenseService: ExpenseService

    /**
     * The CSV export appends the loaded month as yyyy_MM and the ".csv" extension to this prefix.
     */
    private var prefixFileName = "report_buy_product_month_"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_buy_product_month)

        title = getString(R.string.report)

        initApp()

        // Loading waits for this callback because initAds reads mFirebaseUser.uid, and updateData
        // needs the adapter that initRecycleView creates.
        setOnLoginStateChanged {
            initAds()
            initRecycleView()
            updateData()
            if (isOnOtherBranchMode()) {
                findViewById<Button>(R.id.btn_download_csv).visibility = View.GONE
            }
        }
    }

    override fun initApp() {
        // The service is bound to the business and branch ids in appSetting at creation, so every
        // query in this screen reads that one branch.
        mExpenseService = ExpenseService(appSetting.businessId, appSetting.branchId)

        initMonthPicker()

        findViewById<Button>(R.id.btn_date_picker).setOnClickListener {
            monthPicker.show()
        }

        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btn_download_csv).setOnClickListener {
            downloadCSV()
        }
    }
    /**
     * Ad objects are built only when the banner is not hidden for this uid; otherwise mBannerAds
     * stays uninitialized and the isInitialized check below skips the banner setup. When the ad is
     * opened, it is removed and appSetting.hideAdsBannerToday is called.
     */
    private fun initAds() {
        val uid = mFirebaseUser.uid
        val isHideAdsBanner = appSetting.isHideAdsBanner(uid)
        if (!isHideAdsBanner) {
            mBannerAds = BannerAds(this, findViewById<AdView>(R.id.adView))
            mRewardedAds = RewardedAds(this)
            mInterstitialAds = InterstitialAds(this)
        }

        if (::mBannerAds.isInitialized)
            mBannerAds.run {
                setOnAdOpened {
                    removeAds()
                    appSetting.hideAdsBannerToday()
                }
                loadAds()
            }
    }
    /**
     * Starts from the current month and year, with Calendar.MONTH zero-based, so January is 0. The
     * picker's years run from 2000 to the current year. The date-set listener does nothing;
     * instead, each separate month or year change reloads the list at once.
     */
    private fun initMonthPicker() {
        val instance = Calendar.getInstance()
        selectedMonth = instance.get(Calendar.MONTH)
        selectedYear = instance.get(Calendar.YEAR)
        maxYear = instance.get(Calendar.YEAR)
        myCalendar.time = instance.time
        monthPicker = MonthPickerDialog.Builder(
            this@ReportBuyProductMonthActivity,
            MonthPickerDialog.OnDateSetListener { selectedMonth, selectedYear -> },
            selectedYear,
            selectedMonth
        )
            .setTitle(getString(R.string.choose_month_and_year))
            .setYearRange(2000, maxYear)
            .setOnMonthChangedListener(MonthPickerDialog.OnMonthChangedListener { month ->
                selectedMonth = month
                updateData()
            })
            .setOnYearChangedListener(MonthPickerDialog.OnYearChangedListener { year ->
                selectedYear = year
                updateData()
            })
            .build()
    }
    private fun updateData() {
        val dateDoublePair = getDateRange()
        // The id is incremented before the query starts, so a request begun later always carries a
        // larger id.
        val requestId = ++mLoadRequestId

        showLoading()
        // The callback uses mRecycleViewAdapter, so initRecycleView must run before this; onCreate
        // calls them in that order.
        // The general expenses row of the report menu opens this screen for that type.
        val find: (Date, Date, (ArrayList<ExpenseRow>) -> Unit) -> Unit =
            if (intent.getStringExtra("expense_type") == Expense.ExpenseType.general_expenses.name) mExpenseService::findAllGeneralExpense
            else mExpenseService::findAllBuyProduct
        find(dateDoublePair.first, dateDoublePair.second) {
            hideLoading()
            // Suppose month A is sent as request 1 and month B as request 2 before A returns; when
            // request 1 arrives, 1 != 2, so the adapter keeps waiting for B. hideLoading runs
            // before this check, even for discarded replies.
            if (requestId != mLoadRequestId) return@find

            mRecycleViewAdapter.updateData(it)

            // Only an accepted reply moves startDate and myCalendar, which keeps the button label
            // and the CSV month in step with the adapter contents.
            startDate = dateDoublePair.first
            myCalendar.time = startDate
            updateUi()
        }
    }
    /**
     * Builds the inclusive range for selectedYear and selectedMonth in the default time zone: day
     * 1 at 00:00:00.000 through the month's last day at 23:59:59.999.
     */
    private fun getDateRange(): Pair<Date, Date> {
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, selectedYear)
        cal.set(Calendar.MONTH, selectedMonth)
        // Every time field is reset, because Calendar.getInstance starts at the current moment and
        // would otherwise leave today's day and time in the start value.
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val cal1 = Calendar.getInstance()
        cal1.time = cal.time
        val cal2 = Calendar.getInstance()
        cal2.time = cal.time
        // Because getActualMaximum is taken from cal, which is set to the selected month, a 30-day
        // month ends on day 30 and a 31-day month on day 31. The time fields take their maximums
        // of 23, 59, 59 and 999.
        cal2.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
        cal2.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY))
        cal2.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND))
        cal2.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE))
        cal2.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND))
        return Pair(cal1.time, cal2.time)
    }
    private fun downloadCSV() {
        // The system document picker lets the user choose where to save; EXTRA_TITLE is only the
        // suggested name.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.type = "text/csv"
        intent.putExtra(
            Intent.EXTRA_TITLE,
            prefixFileName + "${DateTimeUtils.toFormat(myCalendar.time, "yyyy_MM")}.csv"
        )

        // ACTION_CREATE_DOCUMENT must match the request code checked in onActivityResult.
        startActivityForResult(intent, RequestCode.ACTION_CREATE_DOCUMENT)
    }
    /**
     * Only a RESULT_OK result for the create-document request writes anything. A null result Uri,
     * a null stream or a write error all end in the catch block, which logs the error, hides the
     * loading indicator and shows a short toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            RequestCode.ACTION_CREATE_DOCUMENT -> {
                if (resultCode == RESULT_OK) {
                    try {
                        val saveUri = data!!.data!!
                        val out = contentResolver.openOutputStream(saveUri)!!
                        val bufferedWriter = BufferedWriter(OutputStreamWriter(out))
                        // use closes the writer and the underlying stream once writeIt returns or
                        // throws.
                        bufferedWriter.use { writeIt(it) }
                    } catch (e: Exception) {
                        Log.e(getTag(), "exception", e)
                        hideLoading()
                        val toastText = "เกิดข้อผิดพลาด"
                        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Writes synchronously on the calling thread: a title line, a line with the month taken from
     * myCalendar, a column header, then one line per adapter row. Each row's date, address book
     * name, amount and description pass through toCsvColumn before being joined with commas.
     */
    private fun writeIt(bufferedWriter: BufferedWriter) {
        showLoading()

        bufferedWriter.write("Month Report - รายงานรายเดือน")
        bufferedWriter.newLine()
        bufferedWriter.write("เวลา," + DateTimeUtils.toFormat(myCalendar.time, "MMMM-yyyy"))
        bufferedWriter.newLine()
        bufferedWriter.write("วันที่,ร้าน,จำนวนเงิน,หมายเหตุ")
        bufferedWriter.newLine()
        // Exports the rows already loaded into the adapter; nothing is queried again, so the file
        // mirrors the list on screen.
        for (row in mRecycleViewAdapter.dataSet) {
            bufferedWriter.write(arrayOf(row.data.year_month_day.toDate().toHumanDate().toCsvColumn(), row.data.address_book_name.toCsvColumn(), row.data.amount.toCsvColumn(), row.data.desc.toCsvColumn()).joinToString(","))
            bufferedWriter.newLine()
        }

        bufferedWriter.flush()
        bufferedWriter.close()

        hideLoading()
    }

    fun initRecycleView() {
        // The adapter inflates its rows with baseContext.
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context)
            adapter = mRecycleViewAdapter
            updateDate()
        }
    }
    private fun updateDate() {
    }
    inner class MyRecycleViewAdapter(val context: Context) :
        RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {

        var dataSet: ArrayList<ExpenseRow> = ArrayList()
        /**
         * Replaces the whole list with the given one and redraws every row; there is no diffing.
         */
        fun updateData(data: ArrayList<ExpenseRow>) {
            dataSet = data
            notifyDataSetChanged()
        }
        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int) {
                val row  = dataSet[position]
                // year_month_day is stored as text and goes through toDate and then toHumanDate;
                // the amount is formatted with the branch currency from appSetting.
                rowView.findViewById<TextView>(R.id.v_date).text = row.data.year_month_day.toDate().toHumanDate()
                rowView.findViewById<TextView>(R.id.v_address_book_name).text = row.data.address_book_name
                rowView.findViewById<TextView>(R.id.v_amount).text = row.data.amount.formatCurrencyWithSuffix(appSetting.branchCurrency)
                rowView.findViewById<TextView>(R.id.v_desc).text = row.data.desc
                rowView.setOnClickListener {
                }
            }
        }

        /**
         * attachToRoot is false because the RecyclerView attaches the row itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            // create a new view
            val rowView = LayoutInflater.from(context)
                .inflate(R.layout.item_expense_linear, parent, false)
            return ListViewHolder(rowView)
        }

        override fun getItemCount() = dataSet.size

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }
    }
    private fun updateUi() {
        // The picker button shows the month that was actually loaded, in the toYearMonth format.
        findViewById<Button>(R.id.btn_date_picker).text = DateTimeUtils.toYearMonth(startDate)
    }
}
