/*
 * Shows the current officer's bills in a list and lets the user pick, create, edit or delete one,
 * returning the chosen bill to the calling screen through an OK result. Setup waits for the
 * login-state callback, which runs initApp to build the services, the input dialog and the list,
 * and pullData then fills billRows and records its hash. Picking or creating a bill stores its id
 * in appSetting.billIdCurrent and finishes with a "save_change" extra. Editing saves in place and
 * refreshes the adapter, while deleting reloads the whole list. After each update the adapter
 * holds the same list instance as billRows.
 */
package com.dradalio.posmojo.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.util.Log
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.formatNormal
import com.dradalio.base.setAutoFabHind
import com.dradalio.base.toHumanDateTime
import com.dradalio.libs.DrawableMarker
import com.dradalio.libs.getRandomColorCode
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.BranchService
import com.dradalio.posmojo.firebase.DiningTableService
import com.dradalio.posmojo.firebase.pojo.Bill
import com.dradalio.posmojo.firebase.pojo.BillRow

import kotlinx.android.synthetic.main.activity_bill.*
import kotlinx.android.synthetic.main.item_bill_linear.view.*

class BillActivity : BaseChildAuthActivity(), DialogInputBillContract.ParentWorker {

    // Created in initApp only when not yet initialized, so a repeated login callback reuses the
    // existing services.
    lateinit var mBillService: BillService
    lateinit var mDiningTableService: DiningTableService
    var mBranchService = BranchService()

    private lateinit var dialogInputBillCommander: DialogInputBillCommander
    private lateinit var mDialogInputBill: DialogInputBill

    //initial by data set
    var billRows = ArrayList<BillRow>()

    // Hash of the list as last loaded by pullData; selectBill compares it with the current list's
    // hash to tell whether rows changed since then.
    private var billRowsHash: Int = 0
    lateinit var mBillRecycleViewAdapter: MyRecycleViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill)
        title = getString(R.string.bill)
        // initApp runs from the login callback, not directly, so the services are built from
        // appSetting ids only once that callback fires.
        setOnLoginStateChanged {
            initApp()
        }
    }

    override fun initApp() {
        // service for master record
        if (!::mBillService.isInitialized) mBillService = BillService(appSetting.businessId, appSetting.branchId)
        if (!::mDiningTableService.isInitialized) mDiningTableService = DiningTableService(appSetting.businessId, appSetting.branchId)


        // onActivityResult uses this commander, so it expects initApp to have run first.
        dialogInputBillCommander = DialogInputBillCommander(this)
        mDialogInputBill = DialogInputBill(this, dialogInputBillCommander)

        initRecycleView()
        // init button
        btn_back.setOnClickListener {
            finish()
        }
        btn_add.setOnClickListener {
            // The next customer number is only read here and is advanced by plusNextCustomerNumber
            // after the dialog confirms, so a cancelled dialog does not use up a number.
            mBranchService.getNextCustomerNumber(appSetting.branchId) { nextCustomerNumber ->
                showDialogInputBill(nextCustomerNumber)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The commander handles the result first; only when it returns false does the result go to
        // the default handling.
        if (!dialogInputBillCommander.onActivityResult(requestCode, resultCode, data, mDialogInputBill))
            super.onActivityResult(requestCode, resultCode, data)
    }

    fun showDialogInputBill(nextCustomerNumber: Int) {
        try {
            // A null current user or user id throws here and is caught below. Exceptions raised
            // later inside the save callbacks are not caught by this block.
            val newInstanceRow = Bill.getInstanceNew(currentUserRow!!.id!!, currentUserRow!!.data.displayName,
                    getNextColor(), "ลูกค้า #" + nextCustomerNumber)
            mDialogInputBill.show(BillRow(null, newInstanceRow), appSetting) {
                mBranchService.plusNextCustomerNumber(appSetting.branchId) {
                    mBillService.save(it) { savedBillRow ->
                        val intent = Intent()
                        // The new bill becomes the current one, and save_change tells the caller
                        // to reload.
                        appSetting.billIdCurrent = savedBillRow.id
                        intent.putExtra("save_change", true)
                        finishResultOk(intent)
                    }
                }

            }
        } catch (e: java.lang.Exception) {
            Log.e(getTag(), "exception", e)
            Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show()
        }
    }

    private fun getNextColor(): String {
        // With presets A, B and C and bills already using A and C, this returns B. When every
        // preset is in use, a random color code is used.
        val alreadyUsingColors = billRows.mapNotNull { it.data.bill_color }
        val firstOrNull = Bill.colorPreset.firstOrNull { !alreadyUsingColors.contains(it) }
        return firstOrNull ?: getRandomColorCode()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.bill, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_delete_sweep -> {
                cleanBill()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun cleanBill() {
        mBillService.cleanEmpty {
        }
    }

    private fun initRecycleView() {
        mBillRecycleViewAdapter = MyRecycleViewAdapter(baseContext)
        recycler_view.apply {
            // improve performance
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            // init
            layoutManager = LinearLayoutManager(context)
            adapter = mBillRecycleViewAdapter
        }
        recycler_view.setAutoFabHind(btn_add)
        pullData()
    }

    private fun pullData() {
        showLoading()
        // The loading indicator stays up until the service calls back with the officer's bills.
        mBillService.findMyAllNew(appSetting.userIdOfficer!!) { billRowsNew ->
            billRows = billRowsNew
            // An ArrayList hash depends on its elements, so replacing a row with an unequal one
            // changes it.
            billRowsHash = billRowsNew.hashCode()

            mBillRecycleViewAdapter.updateData(billRows)
            hideLoading()
        }
    }

    fun selectBill(billRow: BillRow) {
        val intent = Intent().apply {
            // True if the list changed since loading; otherwise true only when the picked bill is
            // not the current one. For example, with current bill X and an unchanged list, picking
            // X gives false.
            putExtra(
                    "save_change",
                    if (billRows.hashCode() != billRowsHash)
                        true
                    else appSetting.billIdCurrent != billRow.id
            )
            // Set after putExtra inside the same block, so the comparison above still sees the
            // previous current bill.
            appSetting.billIdCurrent = billRow.id
        }
        finishResultOk(intent)
    }

    fun editBill(billRow: BillRow) {
        mDialogInputBill.show(billRow, appSetting) { itBillRow ->
            mBillService.save(itBillRow) { savedBillRow ->
                billRows[billRows.indexOf(billRows.firstOrNull { it.id == savedBillRow.id })] = savedBillRow
                mBillRecycleViewAdapter.updateData(billRows)
            }
        }
    }

    fun deleteBill(billRow: BillRow) {
        showLoading()
        // The delete outcome is ignored and the list is reloaded from the service either way,
        // which also hides the loading indicator.
        mBillService.delete(billRow) { deleted, errorMessage -> pullData() }

    }


    inner class MyRecycleViewAdapter(val context: Context) : RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {

        var dataSet = ArrayList<BillRow>()

        /**
         * Keeps the passed list itself, not a copy, and rebinds every row.
         */
        fun updateData(billRows: ArrayList<BillRow>) {
            dataSet = billRows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_bill_linear, parent, false)
            return ListViewHolder(view)
        }

        override fun getItemCount() = dataSet.size

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        /**
         * Colors of the listed bills, skipping rows that have none.
         */
        fun getColorArray(): ArrayList<String> = dataSet.mapNotNullTo(ArrayList()) { it.data.bill_color }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int) {
                // get data source
                val row = dataSet[position]
                // init customer image
                rowView.v_image.setImageDrawable(
                        BitmapDrawable(
                                resources, DrawableMarker(baseContext).getDrawableCustomerBitmap(row.data.billColorInt!!, 50)
                        )
                )
                // init name and desc
                if (row.data.dining_table_id != null) {
                    // The table name is appended in brackets when a dining table is set, for
                    // example "Ann [T1]".
                    rowView.v_name.text = row.data.customer_name + " [${row.data.dining_table_name}]"
                } else {
                    rowView.v_name.text = row.data.customer_name
                }
                // Both branches set visibility because row views are reused, so a blank
                // description must hide text left from an earlier row.
                if (row.data.bill_desc.isNullOrBlank()) {
                    rowView.v_desc.visibility = View.GONE
                } else {
                    rowView.v_desc.visibility = View.VISIBLE
                    rowView.v_desc.text = row.data.bill_desc
                }
                rowView.v_amount.text = row.data.money_amount.formatNormal()
                // A missing creation time leaves the text null.
                rowView.v_created_at.text = row.data.created_at?.let { it.toHumanDateTime() }


                // init on click
                rowView.v_image.setOnClickListener {
                    this@BillActivity.selectBill(row)
                }
                this.rowView.setOnClickListener {
                    this@BillActivity.editBill(row)
                }
                rowView.btn_delete.setOnClickListener {
                    this@BillActivity.deleteBill(row)
                }
            }
        }
    }

}
