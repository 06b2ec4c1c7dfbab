/*
 * Shows the address book entries of the current business branch, lets the user search them by
 * name, exports them to a CSV file, and either edits entries or, in picker mode, returns a chosen
 * entry to the caller. pullData fills baseRows from AddressBookService, minus any ids in
 * ignoreIds, and hands them to the adapter. filterData narrows baseRows into the adapter's
 * dataSet, which both the list and the CSV export read. Tapping a row opens
 * AddressBookInputActivity. Its result may trigger a reload and is folded into saveChange, which
 * is sent back to the caller when the screen finishes. CSV export runs in two steps: downloadCSV
 * stamps downloadTime and opens the system document picker, then onActivityResult writes the file
 * through writeIt.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.setAutoFabHind
import com.dradalio.base.toCsvColumn
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.AddressBookService
import com.dradalio.posmojo.firebase.pojo.AddressBookRow
import com.dradalio.posmojo.statics.RequestCode
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.util.Date
import java.util.Locale

class AddressBookActivity : BaseChildAuthActivity() {
    private lateinit var mAddressBookService: AddressBookService
    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter
    private var optionsMenu: Menu? = null
    /**
     * Set while an input screen launched by startInputActivity is pending, so further taps are
     * ignored until its result arrives.
     */
    private var editClicked = false
    /**
     * Becomes true once any input result reports a change, and stays true for the rest of this
     * screen's life. finishWithCondition returns it to the caller as "save_change".
     */
    private var saveChange: Boolean = false
    /**
     * Ids taken from the "ignore_ids" extra. Rows with these ids are dropped every time data is
     * loaded.
     */
    private var ignoreIds: ArrayList<String> = arrayListOf()
    /**
     * Full loaded list after the ignore filter. Search always filters from this list, never from
     * the adapter's current contents.
     */
    private var baseRows: ArrayList<AddressBookRow> = arrayListOf()
    private var searchText: String = ""
    /**
     * In picker mode a row tap returns the row instead of opening the editor.
     */
    var activityMode = ActivityMode.normal
    /**
     * Saved and restored with the instance state, so writeIt can still read it if the activity is
     * recreated while the document picker is open.
     */
    private lateinit var downloadTime: Date
    private val prefixFileName = "address_book_"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_book)
        title = getString(R.string.address_book)
        (savedInstanceState?.getSerializable("download_time") as? Date)?.let { downloadTime = it }

        initApp()

        setOnLoginStateChanged { }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::downloadTime.isInitialized) outState.putSerializable("download_time", downloadTime)
    }

    /**
     * Reads the intent extras before initRecycleView runs. initRecycleView starts pullData, which
     * relies on ignoreIds already being set.
     */
    override fun initApp() {
        intent.getStringArrayListExtra("ignore_ids")?.let { ignoreIds = it }
        val activityModeStr = intent.getStringExtra("activity_mode")
        if (activityModeStr != null) {
            activityMode = ActivityMode.getFromString(activityModeStr)
        }

        // The service is scoped to the business and branch ids held in appSetting.
        mAddressBookService = AddressBookService(appSetting.businessId, appSetting.branchId)

        findViewById<FloatingActionButton>(R.id.btn_add).setOnClickListener {
            startInputActivity(AddressBookRow())
        }

        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finishWithCondition()
        }

        findViewById<Button>(R.id.btn_download).setOnClickListener {
            downloadCSV()
        }

        initRecycleView()
    }

    private fun downloadCSV() {
        // Must be set before the document picker opens, because writeIt reads it when the ACTION_CREATE_DOCUMENT
        // result comes back.
        downloadTime = Date()
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)

        // Create a file with the requested MIME type.
        intent.type = "text/csv"
        // The suggested file name is the prefix plus downloadTime in the yyyy_MM_dd pattern, with
        // a .csv extension.
        intent.putExtra(Intent.EXTRA_TITLE, prefixFileName + DateTimeUtils.toFormat(downloadTime, "yyyy_MM_dd")+".csv")
        // ACTION_CREATE_DOCUMENT must match the CSV branch in onActivityResult.
        startActivityForResult(intent, RequestCode.ACTION_CREATE_DOCUMENT)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finishWithCondition()
                return true
            }
            R.id.menu_clear_data -> {
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        finishWithCondition()
    }

    /**
     * Reuses the launching intent as the result and always reports RESULT_OK, whether or not
     * anything changed. The caller tells the two apart through the "save_change" extra.
     */
    private fun finishWithCondition() {
        intent.putExtra("save_change", saveChange)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun startInputActivity(addressBookRow: AddressBookRow) {
        // Guards against opening the input screen twice from quick repeated taps; the flag is
        // cleared only when the ADDRESS_BOOK_INPUT_ACTIVITY result arrives.
        if (editClicked) {
            return
        }
        editClicked = true
        val intent = Intent(
            baseContext,
            AddressBookInputActivity::class.java
        ).apply {
            putExtra("object_row", addressBookRow)
        }
        startActivityForResult(intent, RequestCode.ADDRESS_BOOK_INPUT_ACTIVITY)
    }

    /**
     * Puts the picked row into the launching intent under "object_row" and passes that intent to
     * finishResultOk.
     */
    fun chooseItem(row: AddressBookRow) {
        val resultIntent = intent.putExtra("object_row", row)
        finishResultOk(resultIntent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Write Data to CSV
            RequestCode.ACTION_CREATE_DOCUMENT -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        try {
                            // A missing URI or output stream throws here. The catch block below
                            // hides the loading state and shows an error toast.
                            val fileUri = data?.data!!
                            val outputStream = contentResolver.openOutputStream(fileUri)!!
                            // use closes the writer even if writeIt throws partway through.
                            BufferedWriter(OutputStreamWriter(outputStream)).use { writeIt(it) }
                        } catch (e: Exception) {
                            hideLoading()
                            Log.e(getTag(), "exception", e)
                            val toast = Toast.makeText(
                                this,
                                "เกิดข้อผิดพลาด",
                                Toast.LENGTH_SHORT
                            )
                            toast.show()
                        }
                    }
                }
            }

            // Input single data
            RequestCode.ADDRESS_BOOK_INPUT_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // Defaults to true, so a result that lacks the extra is treated as a
                        // change and causes a reload.
                        val changeFlag = data.getBooleanExtra("save_change", true)
                        if (changeFlag) {
                            pullData()
                        }
                        // Keep save change without void flag
                        this.saveChange = this.saveChange || changeFlag
                    }
                }
                // Cleared for every result code, including a cancel, so the input screen can be
                // opened again.
                this.editClicked = false
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Writes a title line, a creation-date line, and a header of four columns. It then writes one
     * comma-joined line per entry, with each field passed through toCsvColumn.
     */
    private fun writeIt(writer: BufferedWriter) {
        showLoading()
        writer.write("Address Book - รายชื่อผู้ติดต่อ")
        writer.newLine()
        writer.write("สร้างเมื่อ," + DateTimeUtils.toFormat(downloadTime, "dd-MMMM-yyyy"))
        writer.newLine()
        writer.write(arrayListOf("ชื่อร้านค้า/บริษัท", "ชื่อผู้ติดต่อ", "หมายเลขโทรศัพท์ที่ติดต่อ", "รายละเอียด").joinToString(","))
        writer.newLine()
        // Exports the adapter's dataSet, not baseRows, so only the rows currently shown under the
        // active search are written.
        mRecycleViewAdapter.dataSet.forEach { row ->
            writer.write(arrayListOf(
                row.data.name.toCsvColumn(),
                row.data.contact_name.toCsvColumn(),
                row.data.contact_phone_number.toCsvColumn(),
                row.data.desc.toCsvColumn()).joinToString(","))
            writer.newLine()
        }
        writer.flush()
        writer.close()
        hideLoading()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.address_book, menu)

        // Each text change re-filters the list right away. Submitting the query does nothing more.
        val searchView: SearchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView.queryHint = "%s...".format(getString(R.string.address_book_search))
        searchView.setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(p0: String?): Boolean {
                    p0?.let { filterByText(it) }
                    return true
                }

                override fun onQueryTextSubmit(p0: String?): Boolean {
                    // do nothing
                    return true
                }
            }
        )
        return true
    }

    fun filterByText(t: String) {
        this.searchText = t
        filterData()
    }

    /**
     * Matching is a case-insensitive substring test on the name in the default locale. For
     * example, "abc" matches "ABC Store". An empty search, or one that matches nothing such as
     * "zzz", shows every row in baseRows.
     */
    private fun filterData() {
        var rs: ArrayList<AddressBookRow> = arrayListOf()

        if (searchText != "") {
            rs = ArrayList(baseRows.filter {
                it.data.name!!.toUpperCase(Locale.getDefault()).contains(searchText.toUpperCase(Locale.getDefault()))
            })
        }
        // Without matches the full list is shown
        if (rs.isEmpty()) {
            // The adapter receives baseRows itself, not a copy.
            rs = baseRows
        }
        mRecycleViewAdapter.updateData(rs)
    }


    /**
     * The adapter must exist before pullData runs, because pullData's callback calls updateData on
     * it.
     */
    private fun initRecycleView() {
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            isNestedScrollingEnabled = false

            // use a linear layout manager
            layoutManager = LinearLayoutManager(recyclerView.context)

            // specify an viewAdapter
            adapter = mRecycleViewAdapter
        }
        val fabView = findViewById<FloatingActionButton>(R.id.btn_add)
        // Links the add button's visibility to this list's scrolling through setAutoFabHind.
        recyclerView.setAutoFabHind(fabView)

        pullData()
    }


    /**
     * The title count comes from the service result before ignored ids are removed. For example,
     * 10 fetched rows with 2 ignored gives a title of [10] and a list of 8. The callback shows the
     * full baseRows without reapplying the current searchText.
     */
    private fun pullData() {
        showLoading()
        mAddressBookService.findAll {
            this.title = getString(R.string.address_book) + " [" + it.size.toString() + "]"
            this.baseRows = it
            if (this.ignoreIds.size > 0) {
                this.baseRows = ArrayList(this.baseRows.filter { !this.ignoreIds.contains(it.id) })
            }
            this.mRecycleViewAdapter.updateData(this.baseRows)
            this.hideLoading()
        }
    }

    /**
     * updateData replaces dataSet wholesale, and notifyDataSetChanged redraws every visible row.
     */
    inner class MyRecycleViewAdapter(val context: Context) :
        RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {

        var dataSet: ArrayList<AddressBookRow> = ArrayList()

        fun updateData(addressBookRows: ArrayList<AddressBookRow>) {
            this.dataSet = addressBookRows
            notifyDataSetChanged()
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            // create a new view
            val rowView =
                LayoutInflater.from(context).inflate(R.layout.item_address_book, parent, false)

            return ListViewHolder(rowView)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            // - get element from your dataset at this position
            // = replace the contents of the view with that element
            holder.bindView(position)
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = dataSet.size

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        inner class ListViewHolder(val rowView: View) :
            RecyclerView.ViewHolder(rowView) {

            /**
             * Listeners and visibility are set on every bind, because row views are recycled
             * between positions.
             */
            fun bindView(position: Int) {
                val row = dataSet[position]
                rowView.findViewById<TextView>(R.id.v_name).text = row.data.name
                rowView.findViewById<TextView>(R.id.v_contact_name).text = row.data.contact_name ?: ""
                // Blank or null phone numbers hide the field entirely. Otherwise the number is
                // shown after a label prefix.
                if (null != row.data.contact_phone_number && !row.data.contact_phone_number.isNullOrBlank()) {
                    rowView.findViewById<TextView>(R.id.v_contact_phone_number).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.v_contact_phone_number).text = "เบอร์โทร : " + row.data.contact_phone_number
                } else {
                    rowView.findViewById<TextView>(R.id.v_contact_phone_number).visibility = View.GONE
                }
                if (null != row.data.desc && !row.data.desc.isNullOrBlank()) {
                    rowView.findViewById<TextView>(R.id.v_desc).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.v_desc).text = row.data.desc
                } else {
                    rowView.findViewById<TextView>(R.id.v_desc).visibility = View.GONE
                }
                // In picker mode a tap returns the row to the caller and a long press opens the
                // editor. In normal mode a tap opens the editor.
                if (activityMode == ActivityMode.picker) {
                    rowView.setOnClickListener {
                        chooseItem(row)
                    }
                    rowView.setOnLongClickListener {
                        startInputActivity(row)
                        true
                    }
                } else {
                    rowView.setOnClickListener {
                        startInputActivity(row)
                    }
                }

            }
        }
    }
}
