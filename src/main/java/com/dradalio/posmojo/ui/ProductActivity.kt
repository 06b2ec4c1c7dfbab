/*
 * Shows the branch's products in a searchable list and sends each tap either to the product input
 * screen or back to the caller as a picked row. initApp reads the launching intent's extras,
 * builds the ProductService for the business and branch, and sets up the list. The first pullData
 * then fetches every row, drops the ignored ids and keeps the rest in baseRows. The search box
 * filters baseRows into the adapter without fetching again. Results from the input and import
 * screens reload the list when they report a change, and saveChange gathers that flag so
 * finishWithCondition can pass it back to this screen's own caller.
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

import com.bumptech.glide.Glide
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.setAutoFabHind
import com.dradalio.base.toQuantityText
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ProductService
import com.dradalio.posmojo.firebase.pojo.ProductRow
import com.dradalio.posmojo.statics.RequestCode

import kotlinx.android.synthetic.main.activity_product.*
import kotlinx.android.synthetic.main.item_product.view.*

/**
 * Lists the branch's products. In normal mode a tap opens the product input screen; in picker
 * mode ("activity_mode" = picker) a tap returns the row under "object_row", and rows whose id is
 * in "ignore_ids" are left out.
 */
class ProductActivity : BaseChildAuthActivity() {
    lateinit var mProductService: ProductService
    lateinit var mRecycleViewAdapter: MyRecycleViewAdapter
    private var optionsMenu: Menu? = null
    // Becomes true once any returning input or import screen reports a change and is never set
    // back to false, so it stays true until the screen finishes.
    private var saveChange: Boolean = false
    private var editClicked: Boolean = false

    // Row ids that pullData leaves out of baseRows; an empty list excludes nothing.
    private var ignoreIds: ArrayList<String> = arrayListOf()
    // The last fetched rows after exclusion; filterData always starts from this list, so clearing
    // the search restores it without a fetch.
    private var baseRows: ArrayList<ProductRow> = arrayListOf()
    // The current search query; the empty string turns filtering off.
    private var searchText: String = ""
    // bindView reads this to decide whether a tap picks or edits; it stays normal unless the
    // intent names a mode.
    var activityMode: ActivityMode = ActivityMode.normal

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)
        title = getString(R.string.product)
        // Runs at once instead of waiting for the login callback, which does nothing here.
        initApp()
        setOnLoginStateChanged { }
    }

    override fun initApp() {
        // The extras are read before initRecycleView starts the first pullData, so that fetch
        // already applies the ignore list and the picker title.
        intent.getStringArrayListExtra("ignore_ids")?.let { ignoreIds = it }
        intent.getStringExtra("activity_mode")?.let { activityMode = ActivityMode.getFromString(it) }

        mProductService = ProductService(appSetting.businessId, appSetting.branchId)
        btn_add.setOnClickListener {
            // A blank ProductRow opens the input screen for a new product.
            startInputActivity(ProductRow())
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
            R.id.menu_import -> {
                // Its result goes through the same onActivityResult branch as the input screen's.
                startActivityForResult(Intent(baseContext, ProductImportActivity::class.java), RequestCode.PRODUCT_IMPORT_ACTIVITY)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Back, the toolbar home button and btn_back all finish through finishWithCondition, so
        // the change flag reaches the caller on each of these exits.
        finishWithCondition()
    }

    private fun finishWithCondition() {
        // The launching intent comes back with the flag, so the caller also gets its own extras.
        intent.putExtra("save_change", saveChange)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun startInputActivity(row: ProductRow) {
        // Blocks a second input screen on a fast double tap; cleared when request PRODUCT_INPUT_ACTIVITY returns.
        if (!editClicked) {
            editClicked = true
            val intent = Intent(baseContext, ProductInputActivity::class.java)
            intent.putExtra("object_row", row)
            intent.putExtra("no_image", false)
            startActivityForResult(intent, RequestCode.PRODUCT_INPUT_ACTIVITY)
        }
    }

    fun chooseItem(row: ProductRow) {
        // The launching intent is reused as the result, so the caller gets its own extras back
        // along with the picked row.
        val resultIntent = intent.putExtra("object_row", row)
        finishResultOk(resultIntent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCode.PRODUCT_INPUT_ACTIVITY, RequestCode.PRODUCT_IMPORT_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // A missing extra counts as changed, so the list reloads.
                    val l = data.getBooleanExtra("save_change", true)
                    if (l) {
                        pullData()
                    }
                    // OR-ing keeps an earlier change: a change followed by a no-change return
                    // still reports true.
                    saveChange = saveChange || l
                }
                // Cleared even on a cancel or a null result, so the next tap can open the input
                // screen again.
                editClicked = false
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu
        menuInflater.inflate(R.menu.product, menu)
        // The search item's action view must be an appcompat SearchView, or this cast throws.
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView.queryHint = String.format("%s...", getString(R.string.product_search))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Filters on every keystroke; a submit adds nothing.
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
        // Starts empty, so an empty query falls through to the every-row branch below.
        var temp: List<ProductRow> = arrayListOf()

        // Name or barcode, case-insensitively.
        if (searchText != "") {
            temp = baseRows.filter {
                (it.data.name ?: "").toUpperCase().contains(searchText.toUpperCase())
                        || (it.data.barcode ?: "").contains(searchText)
            }
        }
        // No match shows every row
        if (temp.isEmpty()) {
            temp = baseRows
        }
        // The adapter gets a fresh copy of the matches rather than the filter's result list.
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
        // The fetch starts only after the adapter exists, because its callback writes to
        // mRecycleViewAdapter.
        pullData()
    }

    private fun pullData() {
        showLoading()
        mProductService.findAll { rows: ArrayList<ProductRow> ->
            title = if (activityMode == ActivityMode.picker) {
                getString(R.string.select) + getString(R.string.product) + " [${rows.size}]"
            } else {
                getString(R.string.product) + " [${rows.size}]"
            }
            // A new list is built only when ids are ignored; otherwise baseRows is the service's
            // list itself.
            baseRows = if (ignoreIds.size > 0) ArrayList(rows.filter { r -> !ignoreIds.contains(r.id) }) else rows
            // The full list is shown even while a query is typed in; the query is applied again
            // only on the next text change.
            mRecycleViewAdapter.updateData(baseRows)
            hideLoading()
        }
    }

    // Binds dataSet rows to item_product views; as an inner class it reads activityMode and
    // appSetting and calls the activity's chooseItem and startInputActivity.
    inner class MyRecycleViewAdapter(val context: Context) : RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {
        var dataSet: ArrayList<ProductRow> = arrayListOf()

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int) {
                val row = dataSet[position]
                rowView.v_name.text = row.data.name
                rowView.v_price.text = row.data.price.formatCurrencyWithSuffix(appSetting.branchCurrency)
                // Products without a stock count (or made of ingredients) show no stock line.
                if (row.data.stock_count == null) {
                    rowView.v_stock_count.visibility = View.GONE
                } else {
                    rowView.v_stock_count.visibility = View.VISIBLE
                    rowView.v_stock_count.text = row.data.stock_count.toQuantityText()
                }
                Glide.with(context).load(row.data.image_url).placeholder(R.drawable.img_box).into(rowView.v_image)
                // In picker mode a tap returns the row and a long press still edits it.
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

        fun updateData(rows: ArrayList<ProductRow>) {
            // Replaces the list reference without copying and redraws every row.
            this.dataSet = rows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val view = LayoutInflater
                .from(context)
                .inflate(R.layout.item_product, parent, false)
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
