/*
 * Shows one month's expenses for the current branch in a list, with a running total, a text search
 * and a CSV export. The flow is: onCreate, then initApp, then initRecycleView, then
 * updateDateText, then pullData. pullData loads rows from ExpenseService.findAll and passes them
 * to filterData, which gives the adapter either the matching rows or all rows. Changing the month
 * or year in the picker, or returning from ExpenseInputActivity with a save, reruns pullData. On
 * exit, the activity reports whether the loaded rows differ from the first load it saw.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.pedant.SweetAlert.SweetAlertDialog

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.setAutoFabHind
import com.dradalio.base.toCsvColumn
import com.dradalio.base.toDate
import com.dradalio.base.toHumanDate
import com.dradalio.base.toHumanMonthYear
import com.dradalio.base.toYearMonthInt
import com.dradalio.base.toastCenter
import com.dradalio.libs.GlideApp
import com.dradalio.libs.ads.BannerAds
import com.dradalio.libs.ads.InterstitialAds
import com.dradalio.libs.ads.RewardedAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ExpenseService
import com.dradalio.posmojo.firebase.pojo.ExpenseRow
import com.dradalio.posmojo.statics.RequestCode
import com.whiteelephant.monthpicker.MonthPickerDialog

import kotlinx.android.synthetic.main.activity_expense.*
import kotlinx.android.synthetic.main.item_expense.view.*

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.util.Calendar
import java.util.Date

/**
 * Fields here are shared by the loading, filtering and export paths; baseRows always holds the
 * last loaded month, while the adapter holds what is on screen.
 */
class ExpenseActivity : BaseChildAuthActivity() {
    /**
     * Assigned in initApp; pullData checks isInitialized so a load is never attempted before this
     * exists.
     */
    lateinit var mExpenseService: ExpenseService
    private var myCalendar = Calendar.getInstance()
    private lateinit var monthPicker: MonthPickerDialog
    lateinit var mRecycleViewAdapter: MyRecycleViewAdapter
    /**
     * maxYear caps the picker's year range; selectedMonth is zero-based as in Calendar.MONTH, so
     * the lookup key is selectedYear * 100 + selectedMonth + 1 (March 2024: 2024 * 100 + 2 + 1 =
     * 202403).
     */
    private var maxYear = 0
    private var selectedMonth = 0
    private var selectedYear = 0
    /**
     * Counts load requests so that only the newest findAll callback is applied; a slower reply for
     * an earlier month is dropped.
     */
    private var mLoadRequestId = 0

    private var optionsMenu: Menu? = null

    // Ads
    private var mInterstitialAds: InterstitialAds? = null
    private var mRewardedAds: RewardedAds? = null
    private lateinit var mBannerAds: BannerAds

    // Save Change
    private var baseRows = ArrayList<ExpenseRow>()
    /**
     * Hash of the first loaded list; 0 means no snapshot has been taken yet.
     */
    private var baseRowsHash = 0
    private var dataChanged = false

    private val prefixFileName = "expense_"
    private var searchText = ""
    private var startDate: Date? = null
    /**
     * Blocks a second launch of ExpenseInputActivity from a double tap until onActivityResult
     * clears it.
     */
    private var editClicked = false

    private var cleanAllDialog: SweetAlertDialog? = null
    private var requestDeleteCount = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        setContentView(R.layout.activity_expense)
        title = getString(R.string.expense)
        initApp()
    }

    override fun initApp() {
        // The service is scoped to the business and branch in appSetting, so every query reads
        // only this branch's expenses.
        mExpenseService = ExpenseService(appSetting.businessId, appSetting.branchId)
        btn_add.setOnClickListener {
            startInputActivity(ExpenseRow())
        }
        // Must run before initRecycleView: that call triggers the first load, which reads
        // selectedYear and selectedMonth set here, not their initial 0.
        initMonthPicker()
        btn_date_picker.setOnClickListener {
            monthPicker.show()
        }
        btn_back.setOnClickListener {
            finishWithSaveChange()
        }

        btn_download.setOnClickListener {
            downloadData()
        }

        initRecycleView()
    }


    override fun onBackPressed() {
        finishWithSaveChange()
    }

    /**
     * Sends save_change as true when the current rows hash differently from the first snapshot.
     * Because baseRows is replaced on every load, moving to another month with different rows also
     * reports true.
     */
    private fun finishWithSaveChange(){
        intent.putExtra("save_change", baseRows.hashCode() != baseRowsHash)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finishWithSaveChange()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The banner and the rewarded and interstitial ads are created only when banners are not
     * hidden for this user. The isInitialized check covers the case where mBannerAds was never
     * assigned. Opening the banner removes it and hides banners for the rest of the day.
     */
    private fun initAds() {
        if (!appSetting.isHideAdsBanner(mFirebaseUser.uid)) {
            mBannerAds = BannerAds(this, adView)
            mRewardedAds = RewardedAds(this)
            mInterstitialAds = InterstitialAds(this)
        }

        // Set Ad Listener
        if (this::mBannerAds.isInitialized) {
            mBannerAds.setOnAdOpened {
                mBannerAds.removeAds()
                appSetting.hideAdsBannerToday()
            }
            mBannerAds.loadAds()
        }
    }

    /**
     * Starts at the current month and year, with years limited to 2000 through the current year.
     * The OK listener is empty; each month or year change reloads the data immediately through
     * updateDateText.
     */
    private fun initMonthPicker() {
        val now = Calendar.getInstance()
        selectedMonth = now.get(Calendar.MONTH)
        selectedYear = now.get(Calendar.YEAR)
        maxYear = now.get(Calendar.YEAR)
        myCalendar.time = now.time
        monthPicker = MonthPickerDialog
                .Builder(
                        this,
                        MonthPickerDialog.OnDateSetListener { _, _ ->

                        },
                        selectedYear,
                        selectedMonth
                )
                .setTitle(getString(R.string.choose_month_and_year))
                .setYearRange(2000, maxYear).setOnMonthChangedListener { newDate ->
                    selectedMonth = newDate
                    updateDateText()
                }.setOnYearChangedListener { newDate ->
                    selectedYear = newDate
                    updateDateText()
                }.build()
    }

    private fun updateDateText() {
        pullData()
        // Builds the same yyyymm key used by pullData; for selectedYear 2024 and selectedMonth 0
        // that is 202401.
        btn_date_picker.text = (selectedYear * 100 + (selectedMonth + 1)).toDate().toHumanMonthYear()
    }

    /**
     * Opens the system save dialog for a CSV file; writing happens in onActivityResult. The
     * suggested name uses today's date, not the selected month.
     */
    private fun downloadData(){
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.type = "text/csv"
        intent.putExtra(Intent.EXTRA_TITLE, prefixFileName + Date().toYearMonthInt() + ".csv")
        // This request code must match the ACTION_CREATE_DOCUMENT branch in onActivityResult.
        startActivityForResult(intent, RequestCode.ACTION_CREATE_DOCUMENT)
    }

    /**
     * An empty ExpenseRow opens the input screen for a new expense; an existing row opens it for
     * editing.
     */
    fun startInputActivity(row: ExpenseRow) {
        if (!editClicked) {
            editClicked = true
            val intent = Intent(baseContext, ExpenseInputActivity::class.java).apply {
                putExtra("object_row", row)
            }
            // This request code must match the EXPENSE_INPUT_ACTIVITY branch in onActivityResult.
            startActivityForResult(intent, RequestCode.EXPENSE_INPUT_ACTIVITY)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cleared for every request code, so a cancelled edit or export also re-enables row
        // clicks.
        editClicked = false
        when (requestCode) {
            RequestCode.EXPENSE_INPUT_ACTIVITY -> {
                if(data != null){
                    // Reloads when the extra is true or absent, since the default is true; a null
                    // result Intent leaves the list as it is.
                    if(data.getBooleanExtra("save_change", true)){
                        updateDateText()
                    }
                }
            }
            RequestCode.ACTION_CREATE_DOCUMENT -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Any failure, including a null result Intent, a null Uri, a null stream or a
                    // write error, ends in the toast.
                    try {
                        // Lets write file
                        val uri = data!!.data
                        val outputStream = contentResolver.openOutputStream(uri!!)!!
                        val bufferedWriter = BufferedWriter(OutputStreamWriter(outputStream))
                        writeIt(bufferedWriter)
                    } catch (e: Exception) {
                        toastCenter("เกิดข้อผิดพลาด")
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.expense, menu)
        // The action view of action_search must be the AppCompat SearchView for this cast to work.
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView
        val hint: String = String.format("%s...", getString(R.string.category_search))
        searchView.queryHint = hint
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            // Filtering runs on every keystroke, and clearing the query restores the full list;
            // submitting does nothing extra.
            override fun onQueryTextChange(query: String?): Boolean {
                query?.let {
                    filterByText(it)
                }
                return true
            }
        })
        return true
    }

    fun filterByText(t: String) {
        searchText = t
        filterData()
    }

    /**
     * Matches address_book_name case-insensitively with contains. An empty search, or a search
     * with no match, shows every row; with rows named "Shop A" and "Market", a search for "sho"
     * shows one row and "xyz" shows both. The summary total always sums exactly the rows shown.
     */
    private fun filterData() {
        var filteredValues = ArrayList<ExpenseRow>()

        if (searchText != "") {
            filteredValues = ArrayList(baseRows.filter { row ->
                val searchWith: String = row.data.address_book_name!!.toUpperCase()
                searchWith.contains(searchText.toUpperCase())
            })
        }


        // No result found, so get Base Rows for Show All
        if (filteredValues.isEmpty()) {
            // This assigns baseRows itself, not a copy, so the adapter and baseRows can share one
            // list object.
            filteredValues = baseRows
        }

        // Update Summary Amount
        v_summary_amount.text = filteredValues.sumByDouble { it.data.amount }.formatCurrencyWithSuffix(appSetting.branchCurrency)

        // Update RecycleView Data
        mRecycleViewAdapter.updateData(filteredValues)
    }

    /**
     * Writes a title line, the month, the total, a column header, one line per row shown, and an
     * end marker with no trailing newline. The finally block closes the writer even if a write
     * fails. The exception still propagates to the catch in onActivityResult.
     */
    private fun writeIt(bufferedWriter: BufferedWriter) {
        // Add Content to CSV
        showLoading()
        try {
            // The Thai text is written exactly as it appears in the source.
            bufferedWriter.write("Expense - รายจ่าย")
            bufferedWriter.newLine()
            bufferedWriter.write("วันที่," + (selectedYear * 100 + (selectedMonth + 1)).toDate().toHumanMonthYear())
            bufferedWriter.newLine()
            bufferedWriter.write("จำนวนเงินรวม," + mRecycleViewAdapter.dataSet.sumByDouble { it.data.amount }.toCsvColumn())
            bufferedWriter.newLine()
            bufferedWriter.write("วันที่,ร้าน,จำนวนเงิน,หมายเหตุ")
            bufferedWriter.newLine()

            // Rows come from the adapter, so an active search exports only the filtered rows, and
            // the total above sums the same rows.
            val assignData = mRecycleViewAdapter.dataSet
            for (row in assignData) {
                var csvData = ArrayList<String>()
                csvData.add(row.data.year_month_day.toDate().toHumanDate().toCsvColumn())
                csvData.add(row.data.address_book_name.toCsvColumn())
                csvData.add(row.data.amount.toCsvColumn())
                csvData.add(row.data.desc.toCsvColumn())
                bufferedWriter.write(csvData.joinToString(","))
                bufferedWriter.newLine()
            }
            bufferedWriter.write("- สิ้นสุดเอกสาร -")
            bufferedWriter.flush()
        } finally {
            hideLoading()
            bufferedWriter.close()
        }
    }

    /**
     * Runs its setup only once; the updateDateText call at the end starts the first load.
     */
    private fun initRecycleView() {
        if(!this::mRecycleViewAdapter.isInitialized) {
            mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)

            // RecycleView
            recycler_view.apply {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)
                isNestedScrollingEnabled = false

                // use a linear layout manager
                layoutManager = LinearLayoutManager(context)

                // specify an viewAdapter
                adapter = mRecycleViewAdapter
            }

            recycler_view.setAutoFabHind(btn_add)
            updateDateText()
        }
    }

    /**
     * Needs both the service and the adapter, because the callback writes into the adapter through
     * filterData.
     */
    private fun pullData() {
        if(this::mExpenseService.isInitialized && this::mRecycleViewAdapter.isInitialized) {
            val requestId = ++mLoadRequestId
            showLoading()
            mExpenseService.findAll(selectedYear * 100 + (selectedMonth + 1)) {
                // A stale reply returns before hideLoading; the loader is hidden by the reply to
                // the newest request.
                if (requestId != mLoadRequestId) return@findAll
                title = "รายการซื้อเข้า [${it.size}]"
                baseRows = it
                // Captures the snapshot only on the first load, so later months and reloads are
                // compared against it.
                if (baseRowsHash == 0) {
                    baseRowsHash = baseRows.hashCode()
                }
                filterData()
                hideLoading()
            }
        }
    }

    /**
     * Declared as an inner class so that rows can call startInputActivity and read appSetting from
     * the activity.
     */
    inner class MyRecycleViewAdapter(val context: Context) :
            RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {
        var dataSet: ArrayList<ExpenseRow> = arrayListOf()

        /**
         * Keeps the given list by reference and redraws every row.
         */
        fun updateData(categoryRows: ArrayList<ExpenseRow>) {
            dataSet = categoryRows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val v = LayoutInflater.from(context)
                    .inflate(R.layout.item_expense, parent, false)
            return ListViewHolder(v)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            // - get element from your dataSet at this position
            // - replace the contents of the view with that element
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {

            /**
             * Binds the date, name, amount and note of the row at this position. A tap opens that
             * same row for editing.
             */
            fun bindView(position: Int) {
                val row = dataSet[position]
                // Update the UI
                try {
                    // An empty image list loads an empty source and a load failure is swallowed, so
                    // a broken image never stops the row from binding.
                    GlideApp.with(applicationContext).load(row.data.image_urls.firstOrNull() ?: "").placeholder(R.drawable.img_box).into(rowView.v_image)
                } catch (e: Exception) {
                    // Ignore this error
                }
                rowView.v_date.text = row.data.year_month_day.toDate().toHumanDate()
                rowView.v_address_book_name.text = row.data.address_book_name
                // Uses the branch currency, the same format as the summary total.
                rowView.v_amount.text = row.data.amount.formatCurrencyWithSuffix(appSetting.branchCurrency)
                rowView.v_desc.text = row.data.desc
                rowView.setOnClickListener {
                    startInputActivity(row)
                }
            }
        }
    }
}
