/*
 * Shows a branch's dining tables in a searchable list, opens DiningTableInputActivity to add or
 * edit one, and in bistro or restaurant cashier mode shows each table's matching bill with a
 * button that moves that customer to the waiting table. Startup runs initApp, which loads bills
 * first when the mode needs them, then initRecycleView, which builds the adapter once and calls
 * pullData. Table rows live in baseRows, bills in billRows and the query in searchText, and the
 * adapter reads all three. The hash of the first loaded list is kept so that leaving the screen
 * can tell the caller whether the tables changed.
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
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.setAutoFabHind
import com.dradalio.base.toHumanDateTime
import com.dradalio.base.toast
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.DiningTableService
import com.dradalio.posmojo.firebase.pojo.BillRow
import com.dradalio.posmojo.firebase.pojo.DiningTable
import com.dradalio.posmojo.firebase.pojo.DiningTableRow
import com.dradalio.posmojo.statics.CashierMode
import java.util.Locale

/**
 * Relies on appSetting and the loading helpers of BaseChildAuthActivity, and on initApp being
 * called from onCreate after the layout is set.
 */
class DiningTableActivity : BaseChildAuthActivity() {
    /**
     * Blocks a second add screen from a quick double tap. It is set in startInputActivity and
     * cleared only when the 9003 result returns.
     */
    private var editClicked: Boolean = false
    /**
     * Hash of the list from the first pullData. finishWithSaveChange compares the current list's
     * hash with it.
     */
    private var baseRowsHash: Int = 0
    private lateinit var mDiningTableService: DiningTableService
    lateinit var mBillService: BillService
    lateinit var mTableManageRecycleViewAdapter: MyRecycleViewAdapter
    /**
     * Holds the full unfiltered table list from the last pullData. filterData always filters from
     * this list.
     */
    private var baseRows: ArrayList<DiningTableRow> = ArrayList()
    private var searchText = ""
    var billRows: ArrayList<BillRow> = ArrayList()

    // Maximum number of tables while the subscription is expired
    private var rowLimit = 5


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before initApp, because initApp looks up the add and back buttons
        // by id.
        setContentView(R.layout.activity_dining_table)
        initApp()

        title = getString(R.string.table)
    }


    override fun initApp() {
        // handle adding a new table
        findViewById<FloatingActionButton>(R.id.btn_add).setOnClickListener {

            // The limit applies only when the subscription is expired. With rowLimit 5 and 5
            // tables already loaded, the add is refused. With 4 tables it is allowed.
            if (appSetting.isSubscriptionExpired() && baseRows.size >= rowLimit) {
                toast(
                    "สร้างโต๊ะเกิน $rowLimit โต๊ะ ได้ใน  Pro Version เท่านั้น",
                    16
                )
            } else {
                startInputActivity()
            }
        }

        findViewById<Button>(R.id.btn_back).setOnClickListener { finishWithSaveChange() }

        // find root ref
        mDiningTableService = DiningTableService(appSetting.businessId, appSetting.branchId)

        // Only bistro and restaurant modes track bills per table, so mBillService is created only
        // in those modes. Any other path that uses it assumes one of these modes.
        if (appSetting.branchCashierMode == CashierMode.bistro || appSetting.branchCashierMode == CashierMode.restaurant) {
            mBillService = BillService(appSetting.businessId, appSetting.branchId)
            // The list is built only after bills arrive, so the first bind can already show bill
            // cards. Later callbacks replace billRows, but initRecycleView does nothing more once
            // the adapter exists.
            mBillService.findAllNew {
                billRows = it
                initRecycleView()
            }
        } else {
            initRecycleView()
        }
    }

    fun finishWithSaveChange() {
        // Reports save_change as true when the current list's hash, which ArrayList builds from
        // every element's hashCode, differs from the first load. Any add, edit or delete seen by a
        // reload flips it.
        intent.putExtra("save_change", baseRows.hashCode() != baseRowsHash)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun startInputActivity() {
        if (!editClicked) {
            editClicked = true
            val it = Intent(baseContext, DiningTableInputActivity::class.java)
            it.putExtra("object_row", DiningTableRow())
            // Both add and edit use request code 9003, so onActivityResult handles them the same
            // way.
            startActivityForResult(it, 9003)
        }
    }

    // ---------------------- SUPPORT ON RESULT ACTIVITY ----------------------
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 9003) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Reloads only when the input screen reports a change. A cancel or an unchanged
                // save avoids a round trip.
                val isChange = data.getBooleanExtra("save_change", false)
                if (isChange) {
                    pullData()
                }
            }
            // Cleared for any 9003 result, including a cancel, so the add button works again.
            editClicked = false
        }
    }

    // -------------------------------------------------------------
    // ---------- SEARCH FILTER --------------------------------------
    // -------------------------------------------------------------
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_only, menu)
        val searchItem: MenuItem = menu.findItem(R.id.action_search)

        // get the search view from the action menu.
        val searchView = searchItem.actionView as SearchView

        // set hint in search view:
        val qHint = java.lang.String.format(
            "%s...",
            getString(R.string.item_table)
        )
        searchView.queryHint = qHint

        // listen
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Filtering already happens on every keystroke, so submit only consumes the event.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null) {
                    filterByText(newText)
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

    private fun filterData() {
        var targetRows = ArrayList<DiningTableRow>()
        // Case-insensitive substring match on the table name, upper-casing both sides with the
        // default locale. A query of "a1" matches "Table A1".
        if (searchText != "") {
            targetRows = ArrayList(baseRows.filter { row ->
                row.data.name!!.uppercase(Locale.getDefault())
                    .contains(searchText.uppercase(Locale.getDefault()))
            })
        }


        // An empty query, or a query with no matches, falls back to the full list. So "zzz" shows
        // every table rather than an empty list.
        if (targetRows.isEmpty()) {
            targetRows = baseRows
        }

        mTableManageRecycleViewAdapter.updateData(targetRows)
    }


    fun edit(itemUnitRow: DiningTableRow) {
        val it = Intent(baseContext, DiningTableInputActivity::class.java)
        it.putExtra("object_row", itemUnitRow)
        startActivityForResult(it, 9003)
    }


    private fun initRecycleView() {
        // The guard makes later calls a no-op, so the adapter is set up once and the initial
        // pullData runs once.
        if (!::mTableManageRecycleViewAdapter.isInitialized) {

            // Setup Adapter.
            mTableManageRecycleViewAdapter =
                MyRecycleViewAdapter(baseContext)

            val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
            // The list's size does not depend on item content, so RecyclerView can skip
            // re-measuring.
            recyclerView.setHasFixedSize(true)

            // Scrolling is left to the RecyclerView itself.
            recyclerView.isNestedScrollingEnabled = false
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = mTableManageRecycleViewAdapter

// auto hind fab button when list is scrolled
            val myFab = findViewById<FloatingActionButton>(R.id.btn_add)
            // Hides the add button while the list scrolls so it does not cover rows.
            recyclerView.setAutoFabHind(myFab)

            // Now let get all table
            pullData()
        }
    }

    /**
     * Reloads all tables, shows the count in the title (for example "[7]") and pushes the full
     * list to the adapter. The current search text is not reapplied here.
     */
    fun pullData() {
        showLoading()
        mDiningTableService.findAll {
            title = getString(R.string.table) + " [" + it.size + "]"

            baseRows = it
            // The first load becomes the baseline. Later reloads leave baseRowsHash unchanged.
            if (baseRowsHash == 0) {
                baseRowsHash = baseRows.hashCode()
            }
            mTableManageRecycleViewAdapter.updateData(it)
            hideLoading()
        }
    }

    /**
     * An inner class, so rows can read billRows and appSetting and call edit and rejectCustomer on
     * the activity.
     */
    inner class MyRecycleViewAdapter(val context: Context) :
        RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {
        var dataSet: ArrayList<DiningTableRow> = ArrayList()

        fun updateData(itemUnitRow: ArrayList<DiningTableRow>) {
            // Keeps the given list by reference, with no copy. When filterData falls back, the
            // adapter and baseRows share one list.
            dataSet = itemUnitRow
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            // Note that we specify the custom layout file created.
            val inflatedView = LayoutInflater.from(context)
                .inflate(R.layout.item_dining_table_linear, parent, false)
            return ListViewHolder(inflatedView)
        }

        /**
         * Row count follows whatever list updateData last set, whether filtered or full.
         */
        override fun getItemCount(): Int = dataSet.size

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int) {
                // Get single row.
                val row: DiningTableRow = dataSet[position]
                rowView.findViewById<TextView>(R.id.v_name).text = row.data.name
                // Holders are recycled, so every branch sets visibility explicitly. Otherwise a
                // description or bill card from a previous row could remain visible.
                if (row.data.desc.isNullOrBlank()) {
                    rowView.findViewById<TextView>(R.id.v_desc).visibility = View.GONE
                } else {
                    rowView.findViewById<TextView>(R.id.v_desc).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.v_desc).text = row.data.desc
                }
                if (appSetting.branchCashierMode == CashierMode.bistro || appSetting.branchCashierMode == CashierMode.restaurant) {
                    // Takes the first bill whose dining_table_id equals this table's id. A table
                    // with no bill in billRows gets no card.
                    val foundBill: BillRow? = billRows.find {
                        it.data.dining_table_id == row.id
                    }
                    if (foundBill != null) {
                        rowView.findViewById<CardView>(R.id.v_bill_detail_card).visibility =
                            View.VISIBLE
                        rowView.findViewById<TextView>(R.id.v_bill_customer_name).text =
                            foundBill.data.customer_name
                        rowView.findViewById<TextView>(R.id.v_bill_officer_name).text =
                            "ผู้รับ ออเดอร์ : " + foundBill.data.user_name_creator
                        rowView.findViewById<TextView>(R.id.v_bill_created_at).text =
                            foundBill.data.created_at?.toHumanDateTime()

                        rowView.findViewById<ImageView>(R.id.btn_reject_customer)
                            .setImageDrawable(getDrawable(R.drawable.broom_red))
                        // The listener captures this row's bill, so tapping the broom icon asks to
                        // reject that specific bill.
                        rowView.findViewById<ImageView>(R.id.btn_reject_customer)
                            .setOnClickListener {
                                rejectCustomer(
                                    foundBill
                                )
                            }
                    } else {
                        rowView.findViewById<CardView>(R.id.v_bill_detail_card).visibility =
                            View.GONE
                    }
                } else {
                    rowView.findViewById<CardView>(R.id.v_bill_detail_card).visibility = View.GONE
                }

                // Tapping a row opens it for editing. Unlike the add button, this path does not
                // check editClicked.
                rowView.setOnClickListener {
                    edit(row)
                }
            }
        }
    }

    /**
     * On confirm, the bill is reassigned to the waiting table by both id and display name and then
     * saved. The success toast and the table reload run only in the save callback.
     */
    fun rejectCustomer(foundBill: BillRow) {
        val pDialog =
            SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.reject_customer))
                .setContentText(getString(R.string.do_you_want_to_reject_customer))
                .setConfirmText(getString(R.string.yes_reject_customer))
                .setCancelText(getString(R.string.no))
                .setConfirmClickListener { sDialog ->
                    sDialog.dismiss()

                    // then change table to waiting table
                    showLoading()
                    // Moving the bill keeps it open, and only its table assignment changes.
                    foundBill.data.dining_table_id = DiningTable.IdMain.wait_table.name
                    foundBill.data.dining_table_name = DiningTable.IdMain.wait_table.getString(this)
                    mBillService.save(foundBill) {
                        hideLoading()
                        Toast.makeText(
                            this,
                            "เอาลูกค้าออกจากโต๊ะเสร็จสิ้น",
                            Toast.LENGTH_SHORT
                        ).apply {
                            show()
                        }
                        pullData()
                    }
                }
        pDialog.show()
        // Buttons are styled after show(), when the dialog's views exist: cancel gets the green
        // background and confirm gets the red one.
        pDialog.findViewById<Button>(R.id.cancel_button)
            .setBackgroundResource(R.drawable.green_button_background)
        pDialog.findViewById<Button>(R.id.confirm_button)
            .setBackgroundResource(R.drawable.red_button_background)

    }

}
