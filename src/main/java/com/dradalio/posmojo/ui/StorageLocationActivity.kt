/*
 * Keeps a searchable list of the branch's storage locations and sends each tap either to the input
 * screen or back to the caller as the chosen row. The launching intent's extras set the ignore
 * list and the mode before initRecycleView runs the first pullData. That fetch counts the rows in
 * the title, removes the ignored ids and stores the rest in baseRows. Typing in the search box
 * narrows baseRows by name without another fetch. When the input screen returns, a reported change
 * triggers a reload and is folded into saveChange, which finishWithCondition hands back to the
 * caller on every exit.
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

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.setAutoFabHind
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.StorageLocationService
import com.dradalio.posmojo.firebase.pojo.StorageLocationRow
import com.dradalio.posmojo.statics.RequestCode

import kotlinx.android.synthetic.main.activity_storage_location.*
import kotlinx.android.synthetic.main.item_storage_location.view.*

/**
 * Lists the branch's storage locations. A tap opens the storage location input screen; in picker
 * mode it returns the row under "object_row" instead.
 */
class StorageLocationActivity : BaseChildAuthActivity() {
    lateinit var mStorageLocationService: StorageLocationService
    lateinit var mRecycleViewAdapter: MyRecycleViewAdapter
    private var optionsMenu: Menu? = null
    // Once true it stays true for this screen's life; only the input screen's results can set it.
    private var saveChange: Boolean = false
    private var editClicked: Boolean = false

    // Ids that pullData drops from the fetched rows; an empty list keeps every row.
    private var ignoreIds: ArrayList<String> = arrayListOf()
    // The unfiltered source for every search, so an emptied query shows it again without a fetch.
    private var baseRows: ArrayList<StorageLocationRow> = arrayListOf()
    private var searchText: String = ""
    // Stays normal unless the intent's "activity_mode" extra says otherwise; bindView checks it
    // for each row.
    var activityMode: ActivityMode = ActivityMode.normal

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage_location)
        title = getString(R.string.storage_location)
        initApp()
        // The login callback is empty, so loading does not depend on the login state.
        setOnLoginStateChanged { }
    }

    override fun initApp() {
        intent.getStringArrayListExtra("ignore_ids")?.let { ignoreIds = it }
        intent.getStringExtra("activity_mode")?.let { activityMode = ActivityMode.getFromString(it) }

        // Built from the branch id alone, with no business id.
        mStorageLocationService = StorageLocationService(appSetting.branchId)
        btn_add.setOnClickListener {
            // A blank StorageLocationRow opens the input screen for a new location.
            startInputActivity(StorageLocationRow())
        }
        btn_back.setOnClickListener {
            finishWithCondition()
        }
        initRecycleView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finishWithCondition()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Routed through finishWithCondition like the home and back buttons, so the caller always
        // gets RESULT_OK and the flag.
        finishWithCondition()
    }

    private fun finishWithCondition() {
        // Putting the flag on the launching intent hands the caller's own extras back as well.
        intent.putExtra("save_change", saveChange)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun startInputActivity(row: StorageLocationRow) {
        // Blocks a second input screen on a fast double tap; cleared when request STORAGE_LOCATION_INPUT_ACTIVITY returns.
        if (!editClicked) {
            editClicked = true
            val intent = Intent(baseContext, StorageLocationInputActivity::class.java)
            intent.putExtra("object_row", row)
            startActivityForResult(intent, RequestCode.STORAGE_LOCATION_INPUT_ACTIVITY)
        }
    }

    fun chooseItem(row: StorageLocationRow) {
        // Finishes with the picked row added to the launching intent.
        val resultIntent = intent.putExtra("object_row", row)
        finishResultOk(resultIntent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCode.STORAGE_LOCATION_INPUT_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // When the extra is missing the default of true applies, so the list reloads.
                    val l = data.getBooleanExtra("save_change", true)
                    if (l) {
                        pullData()
                    }
                    // For example, a save followed by a cancelled edit still leaves true here.
                    saveChange = saveChange || l
                }
                // Reset on every return from the input screen, whatever its result, so the next
                // tap works.
                editClicked = false
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu
        menuInflater.inflate(R.menu.storage_location, menu)
        // The cast throws unless the menu's search item uses an appcompat SearchView.
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView.queryHint = String.format("%s...", getString(R.string.storage_location_search))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                newText?.let { filterByText(it) }
                return true
            }
        })
        return true
    }

    fun filterByText(t: String) {
        this.searchText = t
        filterData()
    }

    private fun filterData() {
        // An empty start means an empty query falls through to the full list below.
        var temp: List<StorageLocationRow> = arrayListOf()

        if (searchText != "") {
            // Name only, case-insensitive; for example, the query "shelf" matches "Back Shelf A",
            // and a null name counts as empty.
            temp = baseRows.filter { (it.data.name ?: "").toUpperCase().contains(searchText.toUpperCase()) }
        }
        // No match shows every row
        if (temp.isEmpty()) {
            temp = baseRows
        }
        // The adapter receives a copy, not the filter's own list.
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
        // Fetches only after the adapter is set, since the callback updates it.
        pullData()
    }

    private fun pullData() {
        showLoading()
        mStorageLocationService.findAll { rows: ArrayList<StorageLocationRow> ->
            title = if (activityMode == ActivityMode.picker) {
                // The count in brackets is the number of fetched rows, taken before ignored ids
                // are removed.
                getString(R.string.select) + getString(R.string.storage_location) + " [${rows.size}]"
            } else {
                getString(R.string.storage_location) + " [${rows.size}]"
            }
            // When no ids are ignored, baseRows is the service's own list.
            baseRows = if (ignoreIds.size > 0) ArrayList(rows.filter { r -> !ignoreIds.contains(r.id) }) else rows
            // Any search text is not applied here; the next text change filters again.
            mRecycleViewAdapter.updateData(baseRows)
            hideLoading()
        }
    }

    // Fills item_storage_location rows and wires their taps according to activityMode.
    inner class MyRecycleViewAdapter(val context: Context) : RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {
        var dataSet: ArrayList<StorageLocationRow> = arrayListOf()

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int) {
                val row = dataSet[position]
                rowView.v_name.text = row.data.name
                // A null or blank description hides the line; a visible one is reset each bind,
                // because views are reused.
                if (row.data.desc.isNullOrBlank()) {
                    rowView.v_desc.visibility = View.GONE
                } else {
                    rowView.v_desc.visibility = View.VISIBLE
                    rowView.v_desc.text = row.data.desc
                }
                // In picker mode a tap returns the row and a long press still opens the input
                // screen.
                if (activityMode == ActivityMode.picker) {
                    rowView.setOnClickListener { chooseItem(row) }
                    rowView.setOnLongClickListener {
                        startInputActivity(row)
                        true
                    }
                } else {
                    rowView.setOnClickListener { startInputActivity(row) }
                }
            }
        }

        fun updateData(rows: ArrayList<StorageLocationRow>) {
            // Swaps in the given list without copying and redraws all rows.
            this.dataSet = rows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val view = LayoutInflater
                .from(context)
                .inflate(R.layout.item_storage_location, parent, false)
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
