/*
 * Lists expense templates from ExpenseTemplateService in a searchable RecyclerView, where a tap
 * either opens the row in ExpenseTemplateInputActivity or, in picker mode, returns that row to the
 * caller. initApp reads the intent extras and builds the service, then initRecycleView calls
 * pullData, whose callback stores the fetched rows in baseRows and passes them through filterData
 * into the adapter. Search changes rerun filterData over baseRows without fetching again. An OK
 * result from the input screen refetches and sets saveChange, which finishWithCondition hands back
 * to the caller, and the CSV export asks the system for a target document and writes the adapter's
 * current rows into it.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.setAutoFabHind
import com.dradalio.base.toCsvColumn
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ExpenseTemplateService
import com.dradalio.posmojo.firebase.pojo.ExpenseTemplateRow
import com.dradalio.posmojo.statics.RequestCode

import kotlinx.android.synthetic.main.activity_expense_template.*
import kotlinx.android.synthetic.main.item_expense_template.view.*

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.util.Date

class ExpenseTemplateActivity : BaseChildAuthActivity() {
    lateinit var mExpenseTemplateService: ExpenseTemplateService
    lateinit var mRecycleViewAdapter: MyRecycleViewAdapter
    private var optionsMenu: Menu? = null
    private var saveChange: Boolean = false
    /*
     * activity flow
     * | 1. normal (default)
     * | 2. picker (user choose one row and return data)
     */

    private var ignoreIds: ArrayList<String> = arrayListOf()
    /**
     * Taken from baseRows.hashCode() only on the first load, while it is still 0; later refetches
     * leave it unchanged.
     */
    private var baseRowsHash: Int = 0
    /**
     * Fetched rows minus any ignored ids; filterData always starts from this list, so clearing the
     * search brings every row back.
     */
    private var baseRows: ArrayList<ExpenseTemplateRow> = arrayListOf()
    private var searchText: String = ""
    /**
     * Set from the intent's mode string through getFromString, otherwise normal; row taps and the
     * title both read it.
     */
    public var activityMode: ActivityMode = ActivityMode.normal
    private val prefixFileName = "expense_template_"
    private var editClicked: Boolean = false
    /**
     * Set when an export starts and kept in the saved state, because the document result may reach
     * a recreated instance that still needs the date for the file header.
     */
    private lateinit var downloadTime: Date

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expense_template)
        setTitle(getString(R.string.expense))
        (savedInstanceState?.getSerializable("download_time") as? Date)?.let { downloadTime = it }
        initApp()
        setOnLoginStateChanged { }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The isInitialized check is needed because reading an unset lateinit throws, and no
        // export may have run yet.
        if (::downloadTime.isInitialized) outState.putSerializable("download_time", downloadTime)
    }

    override fun initApp() {
        // Both extras are optional; when absent the ignore list stays empty and the mode stays
        // normal.
        intent.getStringArrayListExtra("ignore_ids")?.let { ignoreIds = it }
        intent.getStringExtra("activity_mode")?.let { activityMode = ActivityMode.getFromString(it) }

        // Must be created before initRecycleView, since pullData does nothing unless both this and
        // the adapter are initialized.
        mExpenseTemplateService = ExpenseTemplateService(appSetting.businessId, appSetting.branchId)
        btn_add.setOnClickListener {
            // A blank row opens the input screen to create a new template.
            startInputActivity(ExpenseTemplateRow())
        }
        btn_back.setOnClickListener {
            finishWithCondition()
        }
        btn_download.setOnClickListener {
            downloadCSV()
        }
        initRecycleView()
    }

    private fun downloadCSV() {

        // Stamped once here so the suggested file name and the header line written later share the
        // same date.
        downloadTime = Date()
        Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_TITLE, prefixFileName + DateTimeUtils.toFormat(downloadTime, "yyyy_MM_dd") + ".csv")
            // The request codes ACTION_CREATE_DOCUMENT and EXPENSE_TEMPLATE_INPUT_ACTIVITY must match the branches in onActivityResult.
            startActivityForResult(this, RequestCode.ACTION_CREATE_DOCUMENT)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                finishWithCondition()
                true
            }
            R.id.menu_clear_data -> {
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        finishWithCondition()
    }

    private fun finishWithCondition() {
        // The launching intent is reused as the result, so the caller gets back its own extras
        // plus save_change, which is true if any input screen reported a change during this visit.
        intent.putExtra("save_change", saveChange)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun startInputActivity(row: ExpenseTemplateRow) {
        // Blocks a second input screen from opening on a fast double tap. The flag is cleared only
        // when request EXPENSE_TEMPLATE_INPUT_ACTIVITY returns, whatever the result.
        if (!editClicked) {
            editClicked = true
            val intent = Intent(baseContext, ExpenseTemplateInputActivity::class.java)
            intent.putExtra("object_row", row)
            startActivityForResult(intent, RequestCode.EXPENSE_TEMPLATE_INPUT_ACTIVITY)
        }
    }

    fun chooseItem(row: ExpenseTemplateRow) {
        // putExtra returns the same intent, so the result is the launching intent with the chosen
        // row added.
        val resultIntent = intent.putExtra("object_row", row)
        finishResultOk(resultIntent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCode.EXPENSE_TEMPLATE_INPUT_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Defaults to true, so an OK result without the flag still triggers a refetch.
                    val l = data.getBooleanExtra("save_change", true)
                    if (l) {
                        pullData()
                    }
                    // Once any edit reports a change, this stays true until the activity finishes.
                    saveChange = saveChange || l
                }

                // Cleared for every result, cancel included, so rows and the add button open the
                // input screen again.
                editClicked = false
            }

            RequestCode.ACTION_CREATE_DOCUMENT -> {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // A null uri or null stream throws, and the catch logs it, hides the
                        // loading view and shows a toast.
                        val uri: Uri = data!!.data!!
                        val os = contentResolver.openOutputStream(uri)!!
                        val osw = OutputStreamWriter(os)
                        // use closes the writer and the underlying stream even if writeIt throws.
                        BufferedWriter(osw).use { writeIt(it) }
                    } catch (e: Exception) {
                        Log.e(getTag(), "exception", e)
                        hideLoading()
                        Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Writes three header lines (title, creation date as day-full month-year, column names), then
     * one line per row with name and desc each passed through toCsvColumn.
     */
    private fun writeIt(cw: BufferedWriter) {
        showLoading()
        cw.write("Expense Group - กลุ่มรายจ่าย")
        cw.newLine()
        cw.write("สร้างเมื่อ," + DateTimeUtils.toFormat(downloadTime, "dd-MMMM-yyyy"))
        cw.newLine()
        cw.write("ชื่อ,รายละเอียด")
        cw.newLine()

        // Uses the adapter's dataSet rather than baseRows, so an active search limits the export
        // to the matching rows.
        mRecycleViewAdapter.dataSet.forEach {
            val rowArr = arrayListOf<String>()
            rowArr.add(it.data.name.toCsvColumn())
            rowArr.add(it.data.desc.toCsvColumn())

            val row = rowArr.joinToString(",")
            cw.write(row)
            cw.newLine()
        }

        cw.flush()
        cw.close()
        hideLoading()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.optionsMenu = menu
        menuInflater.inflate(R.menu.expense_template, menu)
        // Every change in the search text filters the list at once; submitting adds nothing
        // further.
        menu.findItem(R.id.action_search).actionView.let {
            val searchView = it as SearchView
            searchView.queryHint = String.format("%s...", getString(R.string.expenses_search))
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // A null text is ignored, while an empty string clears the filter because
                    // filterData treats "" as no search.
                    newText?.let { filterByText(newText) }
                    return true
                }

            })
        }
        return true
    }

    fun filterByText(t: String) {
        this.searchText = t
        filterData()
    }

    /**
     * Matching is a case-insensitive substring test on name first, and desc is tested only when no
     * name matches. Example: with names "Rent" and "Water", where Water's desc contains "rent",
     * searching "rent" shows only Rent; searching a word found in no name or desc shows every row.
     */
    private fun filterData() {
        var temp: List<ExpenseTemplateRow> = arrayListOf()

        //by search
        if (searchText != "") {
            temp = baseRows.filter { it.data.name!!.toUpperCase().contains(searchText.toUpperCase()) }
            if (temp.isEmpty()) {
                temp = baseRows.filter { it.data.desc!!.toUpperCase().contains(searchText.toUpperCase()) }
            }
        }
        //no match case
        if (temp.isEmpty()) {
            temp = baseRows
        }

        // Copied into a new list so the adapter never holds baseRows itself.
        mRecycleViewAdapter.updateData(ArrayList(temp))
    }

    private fun initRecycleView() {
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)
        with(this.recycler_view) {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context)
            adapter = mRecycleViewAdapter
            setAutoFabHind(btn_add)
        }
        pullData()
    }

    private fun pullData() {
        // Returns without loading anything if either lateinit field is still unset.
        if (this::mExpenseTemplateService.isInitialized && this::mRecycleViewAdapter.isInitialized) {
            showLoading()
            // The title counts every fetched row before ignored ids are removed, e.g. 10 fetched
            // with 2 ignored shows [10] while the list shows 8.
            mExpenseTemplateService.findAll { rows: ArrayList<ExpenseTemplateRow> ->
                title = if (activityMode == ActivityMode.picker) {
                    getString(R.string.select) + getString(R.string.expense_template) + " [${rows.size}]"
                } else {
                    getString(R.string.expense_template) + " [${rows.size}]"
                }
                //save base rows for filtering
                baseRows = if (ignoreIds.size > 0) ArrayList(rows.filter { r ->
                    ignoreIds.none { id ->
                        id == r.id
                    }
                }) else rows
                if (baseRowsHash == 0) baseRowsHash = baseRows.hashCode()
                //set recycle view data
                filterData()
                hideLoading()
            }
        }
    }

    /**
     * Inner class so its holders can read activityMode and call startInputActivity and chooseItem;
     * updateData swaps in a whole new dataSet.
     */
    inner class MyRecycleViewAdapter(val context: Context) : RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {
        var dataSet: ArrayList<ExpenseTemplateRow> = arrayListOf()

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int) {
                val row = dataSet[position]
                rowView.v_name.text = row.data.name
                rowView.v_desc.text = row.data.desc
                // The listener is set again on each bind and captures the row bound at that
                // moment, while activityMode is read when the tap happens.
                rowView.setOnClickListener {
                    if (activityMode == ActivityMode.normal) {
                        startInputActivity(row)
                    } else {
                        chooseItem(row)
                    }
                }
            }
        }

        fun updateData(rows: ArrayList<ExpenseTemplateRow>) {
            this.dataSet = rows
            // A full refresh is used because the whole list is replaced, not edited in place.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val view = LayoutInflater
                .from(context)
                .inflate(R.layout.item_expense_template, parent, false)
            return ListViewHolder(view)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

    }
}
