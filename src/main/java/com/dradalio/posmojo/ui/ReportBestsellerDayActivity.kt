/*
 * Shows one day's bestselling products and exports them as CSV. onCreate sets the layout and
 * title, then initApp builds a BestsellerDayService for the configured business and branch and
 * wires up the date picker, the list and the buttons. Picking a date stores it in myCalendar.
 * onUpdateDate then relabels the picker button and calls pullData, which fetches that day's
 * summaries and hands numbered rows to the adapter. writeIt turns the same rows and the date in
 * myCalendar into the CSV file named by getFileName.
 */
package com.dradalio.posmojo.ui

import android.app.DatePickerDialog
import android.os.Bundle
import android.widget.Button
import com.dradalio.base.ReportBestsellerActivity
import com.dradalio.base.toCsvColumn
import com.dradalio.base.toYearMonthDayInt
import com.dradalio.base.toastCenter
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BestsellerDayService
import java.io.BufferedWriter
import java.util.Calendar

class ReportBestsellerDayActivity: ReportBestsellerActivity() {

    /**
     * Built once in initDatePicker and opened on the date that myCalendar holds at that moment.
     */
    private lateinit var mDatePickerDialog: DatePickerDialog
    private lateinit var mBestsellerDayService: BestsellerDayService
    override var filePrefix = "report_daily_bestsellers_"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_bestseller_day)

        title = getString(R.string.daily_bestsellers)

        initApp()
    }


    override fun initApp() {

        // Must exist before any date is picked, because the picker's listener reaches pullData,
        // which calls this service.
        mBestsellerDayService = BestsellerDayService(
            appSetting.businessId,
            appSetting.branchId
        )

        initDatePicker()
        initRecycleView()

        // button back
        findViewById<Button>(R.id.btn_back).setOnClickListener { finish() }

        // download csv
        if (appSetting.isSubscriptionExpired()) {
            // With an expired subscription this button only shows a toast and never exports.
            findViewById<Button>(R.id.btn_download_csv).setOnClickListener {
                toastCenter("ดาวน์โหลดได้เฉพาะ เวอร์ชั่น Pro เท่านั้น !")
            }
        } else {
            findViewById<Button>(R.id.btn_download_csv).setOnClickListener {
                // An export runs only when the last fetch produced at least one row; otherwise a
                // toast is shown instead.
                if (rows.size > 0) {
                    downloadCSV()
                } else {
                    toastCenter(
                        getString(R.string.no_data_is_available_for_download)
                    )
                }
            }
        }

    }

    override fun initDatePicker() {
        // Starts the calendar, and so the dialog's initial selection, on today's date.
        myCalendar.time = DateTimeUtils.getAbsoluteToDayDate()

        // DatePickerDialog reports a zero-based monthOfYear, which is passed on unchanged; the !!
        // makes a null result from getAbsoluteDate throw here.
        val date = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            myCalendar.time = DateTimeUtils.getAbsoluteDate(year, monthOfYear, dayOfMonth)!!
            onUpdateDate()
        }

        mDatePickerDialog = DatePickerDialog(
            this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(
                Calendar.MONTH
            ), myCalendar.get(Calendar.DAY_OF_MONTH))

        findViewById<Button>(R.id.btn_date_picker).setOnClickListener {
            mDatePickerDialog.show()
        }
    }

    /**
     * Writes a title line, the date line, a column header, one line per row as rank, product name
     * and quantity, then an end marker. It flushes and closes the writer, so the caller must not
     * use it afterwards.
     */
    override fun writeIt(bufferedWriter: BufferedWriter) {

        showLoading()

        bufferedWriter.write("report daily bestsellers - รายงานสินค้าขายดี รายวัน")
        bufferedWriter.newLine()

        bufferedWriter.write(String.format(getString(R.string.at_s), DateTimeUtils.toHumanDate(myCalendar.time)))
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

    /**
     * Appends toYearMonthDayInt of the selected date to filePrefix, so each day gets its own file
     * name.
     */
    override fun getFileName(): String {
        return "$filePrefix${myCalendar.time.toYearMonthDayInt()}"
    }

    override fun onUpdateDate() {
        findViewById<Button>(R.id.btn_date_picker).text = String.format(
            getString(R.string.at_s), DateTimeUtils.toHumanDate(
                myCalendar.time
            )
        )

        pullData()
    }

    override fun pullData() {
        showLoading()

        // Works on a copy, so adding a day never moves the date selected in myCalendar.
        val dateFrom = Calendar.getInstance()
        dateFrom.time = myCalendar.time

        val dateTo = Calendar.getInstance()

        dateTo.time = dateFrom.time
        // The upper bound is the same time on the next calendar day, so the query covers exactly
        // the selected day.
        dateTo.add(Calendar.DAY_OF_MONTH, 1)

        mBestsellerDayService.getSummary(dateFrom.time, dateTo.time) {
            hideLoading()
            // Ranks are 1-based and follow the order the service returns, with no sorting here;
            // for example, three summaries become ranks 1, 2 and 3.
            rows = ArrayList(it.mapIndexed { index, bestsellerSummary ->
                Pair(index+1, bestsellerSummary)
            })
            mRecycleViewAdapter.updateData(rows)
        }
    }

}
