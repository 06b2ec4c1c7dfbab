/*
 * Shows bestselling products for one month and exports them as CSV. initApp creates a
 * BestsellerMonthService for the configured business and branch and sets up the month picker, the
 * list and the buttons. Each month or year change in the picker writes into myCalendar.
 * onUpdateDate then relabels the button and calls pullData, which requests the summary for a
 * year-month key and ranks the results by quantity. A request counter lets only the latest request
 * replace rows, and writeIt and getFileName read those rows and myCalendar for the export.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.widget.Button
import com.dradalio.base.ReportBestsellerActivity
import com.dradalio.base.toCsvColumn
import com.dradalio.base.toYearMonthInt
import com.dradalio.base.toastCenter
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BestsellerMonthService
import com.whiteelephant.monthpicker.MonthPickerDialog
import java.io.BufferedWriter
import java.util.Calendar

class ReportBestsellerMonthActivity : ReportBestsellerActivity() {

    private lateinit var mMonthPicker: MonthPickerDialog
    private lateinit var mBestsellerMonthService: BestsellerMonthService
    /**
     * Set to the current year and used as the picker's upper year bound.
     */
    private var maxYear = 0
    /**
     * Increased by each pullData call; any response whose captured id no longer matches this value
     * is dropped.
     */
    private var mLoadRequestId = 0
    override var filePrefix = "report_monthly_bestsellers_"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_bestseller_day)

        title = "สินค้าขายดีรายเดือน"

        initApp()
    }

    override fun initApp() {

        mBestsellerMonthService = BestsellerMonthService(
            appSetting.businessId,
            appSetting.branchId
        )

        initDatePicker()

        // button back
        findViewById<Button>(R.id.btn_back).setOnClickListener { finish() }

        // download csv
        findViewById<Button>(R.id.btn_download_csv).setOnClickListener {
            downloadCSV()
        }
    }

    /**
     * Calendar.MONTH is zero-based, so this yields 1 to 12.
     */
    private fun getSelectedMonth() = myCalendar.get(Calendar.MONTH) + 1

    private fun getSelectedYear() = myCalendar.get(Calendar.YEAR)

    override fun initDatePicker() {
        myCalendar.time = DateTimeUtils.getAbsoluteToDayDate()

        // myCalendar is overwritten with this current time just below, so the value set on the
        // previous line does not survive.
        val dateCal = Calendar.getInstance()
        maxYear = dateCal[Calendar.YEAR]

        myCalendar.time = dateCal.time
        // day 1 keeps later month/year changes from rolling over into the next month
        myCalendar[Calendar.DAY_OF_MONTH] = 1

        // Month Picker Dialog
        mMonthPicker = MonthPickerDialog.Builder(
            this,
            MonthPickerDialog.OnDateSetListener { _, _ -> },
            getSelectedYear(),
            getSelectedMonth() - 1
        )
            .setTitle(getString(R.string.choose_month_and_year))
            .setYearRange(2000, maxYear)
            .setOnMonthChangedListener(MonthPickerDialog.OnMonthChangedListener { selectedMonth ->
                myCalendar[Calendar.MONTH] = selectedMonth
                // Each wheel change fetches at once; the date-set listener above does nothing, so
                // confirming the dialog triggers no extra fetch.
                onUpdateDate()
            })
            .setOnYearChangedListener(MonthPickerDialog.OnYearChangedListener { selectedYear ->
                myCalendar[Calendar.YEAR] = selectedYear
                // A year change keeps the month already held in myCalendar, and day 1 keeps the
                // result valid.
                onUpdateDate()
            })
            .build()

        findViewById<Button>(R.id.btn_date_picker).setOnClickListener {
            mMonthPicker.show()
        }

        initRecycleView()
    }

    /**
     * Same layout as the daily export but headed by the month and year; it also closes the writer
     * it is given.
     */
    override fun writeIt(bufferedWriter: BufferedWriter) {

        showLoading()

        bufferedWriter.write("report monthly bestsellers - รายงานสินค้าขายดี รายเดือน")
        bufferedWriter.newLine()

        bufferedWriter.write(
            String.format(getString(R.string.at_s), DateTimeUtils.toHumanMonthYear(myCalendar.time))
        )
        bufferedWriter.newLine()
        bufferedWriter.write("ลำดับ,รายการ,ยอดขาย")
        bufferedWriter.newLine()

        rows.forEach { data ->
            bufferedWriter.write(
                listOf(
                    "# ${data.first}".toCsvColumn(),
                    data.second.product_name.toCsvColumn(),
                    data.second.qty.toCsvColumn()
                ).joinToString(","))
            bufferedWriter.newLine()
        }

        bufferedWriter.write(getString(R.string.csv_end_of_document))
        bufferedWriter.flush()
        bufferedWriter.close()

        hideLoading()
        toastCenter(getString(R.string.download_complete))
    }

    override fun getFileName(): String {
        // Appends toYearMonthInt of the selected month to filePrefix, giving one file name per
        // month.
        return "$filePrefix${myCalendar.time.toYearMonthInt()}"
    }

    override fun onUpdateDate() {
        findViewById<Button>(R.id.btn_date_picker).text = DateTimeUtils.toHumanMonthYear(myCalendar.time)
        pullData()
    }

    override fun pullData() {
        // Captured before the asynchronous call, so the callback can tell whether a newer request
        // started in the meantime.
        val requestId = ++mLoadRequestId
        showLoading()

        // The key is year times 100 plus month; for example, July 2000 gives 2000*100+7 = 200007.
        mBestsellerMonthService.getSummary(getSelectedYear() * 100 + getSelectedMonth()) {
            // Loading is hidden before the id check, so a stale response still clears the
            // indicator.
            hideLoading()
            if (requestId != mLoadRequestId) return@getSummary
            if (it.size > 1) {
                // Sorts the returned list in place, highest qty first; the sort is stable, so ties
                // keep the service's order.
                it.sortByDescending { bestsellerSummary ->
                    bestsellerSummary.qty
                }
            }

            // Ranks start at 1 after sorting, so the top seller appears as # 1 in both the list
            // and the CSV.
            rows = ArrayList(it.mapIndexed { index, bestsellerSummary ->
                Pair(index+1, bestsellerSummary)
            })
            mRecycleViewAdapter.updateData(rows)
        }
    }

}
