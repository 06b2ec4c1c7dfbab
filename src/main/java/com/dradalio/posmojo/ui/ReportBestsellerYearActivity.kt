/*
 * Shows a yearly bestseller report and exports it as CSV. The user picks a year from a dialog, and
 * pullData fetches that year's summaries, orders them by quantity and stores them in rows as
 * ranked pairs for the list adapter. writeIt later writes the same rows to the file. selectedYear
 * and rows are the state the picker, the fetch and the export share.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import com.dradalio.base.ReportBestsellerActivity
import com.dradalio.base.toCsvColumn
import com.dradalio.base.toastCenter
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BestsellerYearService
import com.dradalio.posmojo.firebase.pojo.BestsellerSummary
import kotlinx.android.synthetic.main.activity_report_bestseller_day.*
import java.io.BufferedWriter
import java.util.Calendar

class ReportBestsellerYearActivity : ReportBestsellerActivity() {

    private lateinit var bestsellerYearService: BestsellerYearService
    private lateinit var tableListDialogList: DialogList
    /**
     * Starts from the year in myCalendar when the activity is built; the picker callback replaces
     * it.
     */
    private var selectedYear = myCalendar.get(Calendar.YEAR)

    override var filePrefix = "report_yearly_bestsellers_"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_bestseller_day)
        setTitle("สินค้าขายดีรายปี")
        initApp()
    }

    override fun initApp() {
        bestsellerYearService = BestsellerYearService(appSetting.businessId, appSetting.branchId)
        // Must run before initDatePicker, because the upper bound of the year list is read from
        // myCalendar.
        myCalendar.time = DateTimeUtils.getAbsoluteToDayDate()
        initDatePicker()

        btn_back.setOnClickListener {
            finish()
        }
        btn_download_csv.setOnClickListener {
            downloadCSV()
        }
    }

    override fun initDatePicker() {
        // Covers 2019 up to the current year inclusive, so 2021 gives three entries, each with the
        // same string as label and value.
        val years = ArrayList((2019..myCalendar.get(Calendar.YEAR)).map {
            Pair(it.toString(), it.toString())
        })
        tableListDialogList = DialogList(
            this,
            getString(R.string.year),
            years
        ) {
            // it is the chosen index, and the value string is parsed back to an Int.
            selectedYear = years[it].second.toInt()
            onUpdateDate()
        }
        btn_date_picker.setOnClickListener {
            tableListDialogList.show()
        }
        initRecycleView()
    }

    override fun onUpdateDate() {
        // The button label changes before the fetch starts, so the shown year matches the request.
        updateUi()
        pullData()
    }

    fun updateUi() {
        btn_date_picker.text = selectedYear.toString()
    }

    override fun writeIt(bufferedWriter: BufferedWriter) {
        showLoading()
        bufferedWriter.write("report yearly bestsellers - รายงานสินค้าขายดี รายปี")
        bufferedWriter.newLine()
        bufferedWriter.write("ลำดับ,รายการ,ยอดขาย")
        bufferedWriter.newLine()

        // Each line holds the rank with a "# " prefix, the product name and the quantity, in
        // stored rank order.
        rows.forEach {
            bufferedWriter.write(
                arrayListOf(
                    "# ${it.first}".toCsvColumn(),
                    it.second.product_name.toCsvColumn(),
                    it.second.qty.toCsvColumn()
                ).joinToString(separator = ",")
            )
            bufferedWriter.newLine()
        }

        bufferedWriter.write(getString(R.string.csv_end_of_document))
        bufferedWriter.flush()
        // Closes the writer passed in, so the caller cannot write to it afterwards.
        bufferedWriter.close()
        hideLoading()
        toastCenter(getString(R.string.download_complete))
    }

    override fun getFileName(): String {
        // For 2020 this gives report_yearly_bestsellers_2020; no extension is added here.
        return filePrefix + selectedYear
    }

    override fun pullData() {
        showLoading()
        bestsellerYearService.getSummary(selectedYear) { items ->
            hideLoading()
            if (items.size > 1) {
                // Highest quantity first, so rank 1 is the bestseller.
                items.sortByDescending {
                    it.qty
                }
            }
            // Ranks are index + 1, so quantities 5, 9, 2 end up as (1, 9), (2, 5), (3, 2). rows is
            // replaced as a whole, and writeIt exports it.
            rows = ArrayList(
                items.mapIndexed { index: Int, pojo: BestsellerSummary ->
                    Pair(index + 1, pojo)
                }
            )
            mRecycleViewAdapter.updateData(rows)
        }
    }
}
