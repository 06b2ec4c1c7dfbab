/*
 * Shows the shop menu rows of the current business and branch, lets the user search them by name,
 * open an editor for a new or existing row, and export the shown rows to a CSV file the user
 * picks. Rows come from ShopMenuService.findAll into baseRows, minus any ignore_ids passed in. The
 * search text then filters them into the adapter's dataSet, which both the list and the CSV export
 * read. In picker mode a tap returns the row to the caller instead of editing it. Editor results
 * trigger a reload and set a flag that is handed back to the caller when the screen closes.
 */
package com.dradalio.posmojo.ui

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
import com.dradalio.posmojo.firebase.ShopMenuService
import com.dradalio.posmojo.firebase.pojo.ShopMenuRow
import com.dradalio.posmojo.statics.RequestCode
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.util.Date

class ShopMenuActivity : BaseChildAuthActivity() {
    /**
     * Ids passed in the ignore_ids extra; rows with these ids are dropped from every load.
     */
    private var ignoreIds: ArrayList<String> = ArrayList()
    private lateinit var mShopMenuService: ShopMenuService
    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter
    /**
     * Becomes true once any editor result asked for a reload, and never goes back to false.
     */
    private var saveChange = false
    /**
     * Every loaded row after the ignore filter; the search always filters from this list, not from
     * the shown one.
     */
    private var baseRows = ArrayList<ShopMenuRow>()
    private var optionsMenu: Menu? = null
    private var editClicked = false
    /**
     * An empty string means no search, so every row in baseRows is shown.
     */
    private var searchText = ""
    var activityMode = ActivityMode.normal


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_menu)
        title = getString(R.string.shop_menu)
        (savedInstanceState?.getSerializable("download_time") as? Date)?.let { downloadTime = it }
        initApp()
        setOnLoginStateChanged { }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The guard is needed because downloadTime is set only when a download starts; reading an
        // unset lateinit throws.
        if (::downloadTime.isInitialized) outState.putSerializable("download_time", downloadTime)
    }


    override fun initApp() {
        intent.getStringArrayListExtra("ignore_ids")?.let { ignoreIds = it }
        intent.getStringExtra("activity_mode")?.let {
            activityMode = ActivityMode.getFromString(it)
        }

        // Built before initRecycleView runs, because that call loads data through this service.
        mShopMenuService = ShopMenuService(appSetting.businessId, appSetting.branchId)

        findViewById<FloatingActionButton>(R.id.btn_add).setOnClickListener {
            startInputActivity(ShopMenuRow())
        }

        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finishWithCondition()
        }
        findViewById<Button>(R.id.btn_download).setOnClickListener {
            downloadCSV()
        }

        initRecycleView()
    }

    private lateinit var downloadTime: Date
    private val prefixFileName = "shop_menu"
    private fun downloadCSV() {
        // Stored so that the file name here and the date line written later in writeIt use the
        // same moment.
        downloadTime = Date()
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            type = "text/csv"
            // The date follows the prefix with no separator, giving shop_menu plus a yyyy_MM_dd
            // date plus .csv.
            putExtra(Intent.EXTRA_TITLE, "$prefixFileName${DateTimeUtils.toFormat(downloadTime, "yyyy_MM_dd")}.csv")
        }
        startActivityForResult(intent, RequestCode.ACTION_CREATE_DOCUMENT)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            android.R.id.home -> {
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
        // The launching intent is reused, so the caller gets back its own extras plus save_change.
        intent.putExtra("save_change", saveChange)
        setResult(RESULT_OK, intent)
        finish()
    }

    fun startInputActivity(addressBookRow: ShopMenuRow) {
        // Blocks a second editor from opening when a row is tapped twice quickly. Only a SHOP_MENU_INPUT_ACTIVITY
        // result clears it.
        if (!editClicked) {
            editClicked = true
            val intent = Intent(baseContext, ShopMenuInputActivity::class.java)
            // A new, empty ShopMenuRow is passed when adding, and the tapped row when editing.
            intent.putExtra("object_row", addressBookRow)
            startActivityForResult(intent, RequestCode.SHOP_MENU_INPUT_ACTIVITY)
        }
    }

    /**
     * Used only in picker mode: the picked row is put on the launching intent and handed to
     * finishResultOk.
     */
    fun chooseItem(row: ShopMenuRow) {
        intent.putExtra("object_row", row).run {
            finishResultOk(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCode.SHOP_MENU_INPUT_ACTIVITY -> {
                if (resultCode == RESULT_OK && data != null) {
                    // A missing extra counts as true, so an OK result without it still reloads.
                    val pullData = data.getBooleanExtra("save_change", true)
                    if (pullData) pullData()
                    // This OR keeps the flag sticky: a true result followed by a false one leaves
                    // it true.
                    saveChange = saveChange || pullData
                }
                // Cleared for every result code, including cancel, so the next tap can open an
                // editor again.
                editClicked = false
            }
            RequestCode.ACTION_CREATE_DOCUMENT -> {
                if (resultCode == RESULT_OK) {
                    try {
                        // A missing result intent, URI or stream throws here and ends in the catch
                        // below.
                        val uri = data!!.data!!
                        BufferedWriter(OutputStreamWriter(contentResolver.openOutputStream(uri)!!)).use { writeIt(it) }
                    } catch (e: Exception) {
                        hideLoading()
                        Log.e(getTag(), "exception", e)
                        val toast = Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Writes a title line, a date line and a column header, then one line per row with four
     * escaped fields joined by commas.
     */
    private fun writeIt(bw: BufferedWriter) {
        showLoading()

        bw.write("Address Book - รายชื่อผู้ติดต่อ")
        bw.newLine()
        bw.write("สร้างเมื่อ,${DateTimeUtils.toFormat(downloadTime, "dd-MMMM-yyyy")}")
        bw.newLine()
        bw.write("ชื่อร้านค้า/บริษัท,ชื่อผู้ติดต่อ,หมายเลขโทรศัพท์ที่ติดต่อ,รายละเอียด")
        bw.newLine()
        // Exports the adapter's dataSet, so an active search limits the file to the matching rows.
        for (row in mRecycleViewAdapter.dataSet) {
            bw.write(
                arrayListOf(
                    row.data.name.toCsvColumn(),
                    row.data.contact_name.toCsvColumn(),
                    row.data.contact_phone_number.toCsvColumn(),
                    row.data.desc.toCsvColumn()
                ).joinToString(",")
            )
            bw.newLine()
        }
        bw.flush()
        bw.close()

        hideLoading()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu
        menuInflater.inflate(R.menu.shop_menu, menu)
        val mSearchMenuItem = menu.findItem(R.id.action_search)
        val searchView = mSearchMenuItem.actionView as SearchView
        // The hint is the shop_menu_search string followed by three dots.
        searchView.queryHint = String.format("%s...", getString(R.string.shop_menu_search))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // update when user change text
                if (newText != null) {
                    // Filtering runs on every change of the query text; submitting adds nothing,
                    // since the list is already filtered.
                    filterByText(newText)
                }
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }
        })

        return true
    }

    fun filterByText(t: String) {
        searchText = t
        filterData()
    }

    private fun filterData() {
        val filterRows =
            if (searchText != "") baseRows.filter { it.data.name!!.toUpperCase().contains(searchText.toUpperCase()) } as ArrayList<ShopMenuRow>
            else ArrayList()
        // No search text shows every row; a search with no match shows none
        mRecycleViewAdapter.updateData(if (searchText == "") baseRows else filterRows)
    }

    private fun initRecycleView() {
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)

        val myRecyclerView = this.findViewById<RecyclerView>(R.id.recycler_view)
        myRecyclerView.setHasFixedSize(true)
        myRecyclerView.isNestedScrollingEnabled = false
        myRecyclerView.layoutManager = LinearLayoutManager(myRecyclerView.context)

        myRecyclerView.adapter = mRecycleViewAdapter
        myRecyclerView.setAutoFabHind(findViewById(R.id.btn_add))

        pullData()
    }

    private fun pullData() {
        showLoading()
        mShopMenuService.findAll {
            // The count in the title is taken before the ignore filter, so five loaded rows with
            // two ignored still show 5.
            title = "${getString(R.string.shop_menu)} [${it.size}]"
            baseRows = if (ignoreIds.size > 0) {
                // Keeps a row only if no ignored id equals its id; ids a and b ignored from rows
                // a, b and c leave only c.
                it.filter { p -> ignoreIds.firstOrNull { id -> id == p.id } == null } as ArrayList<ShopMenuRow>
            } else it
            mRecycleViewAdapter.updateData((baseRows))
            hideLoading()
        }
    }


    inner class MyRecycleViewAdapter(val context: Context) : RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {
        /**
         * Shares its list with the caller, since updateData only copies the reference.
         */
        var dataSet = ArrayList<ShopMenuRow>()

        fun updateData(addressBookRows: ArrayList<ShopMenuRow>) {
            dataSet = addressBookRows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, p1: Int): ListViewHolder {
            val v = LayoutInflater.from(context)
                .inflate(R.layout.item_shop_menu, parent, false)
            return ListViewHolder(v)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {

            /**
             * Each optional view is set to both GONE and VISIBLE because recycled rows keep the
             * visibility of the row shown before.
             */
            fun bindView(position: Int) {
                val row = dataSet[position]

                rowView.findViewById<TextView>(R.id.v_name).text = row.data.name
                rowView.findViewById<TextView>(R.id.v_contact_name).text = row.data.contact_name ?: ""
                if (row.data.contact_phone_number.isNullOrBlank()) {
                    rowView.findViewById<TextView>(R.id.v_contact_phone_number).visibility = View.GONE
                } else {
                    rowView.findViewById<TextView>(R.id.v_contact_phone_number).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.v_contact_phone_number).text = "เบอร์โทร : ${row.data.contact_phone_number}"
                }

                if (row.data.desc.isNullOrBlank()) {
                    rowView.findViewById<TextView>(R.id.v_desc).visibility = View.GONE
                } else {
                    rowView.findViewById<TextView>(R.id.v_desc).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.v_desc).text = row.data.desc
                }

                // In picker mode a tap returns the row and a long press still opens the editor;
                // otherwise a tap edits.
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
