/*
 * Shows the signed-in officer's current sales shift, lists the shift's recorded cash movements,
 * and routes to separate open, close and add-movement screens. Control runs onCreate → initApp
 * (views and click handlers) → initApp2 (services, run through the login-state callback) →
 * loadShiftSales → updateUi. The loaded row field is the shared state. Its id decides whether a
 * shift counts as opened, and every child screen receives it as the "object_row" extra. Deleting a
 * movement reloads the row, which rebuilds both the list and the totals.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.pedant.SweetAlert.SweetAlertDialog

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.ShiftSalesService
import com.dradalio.posmojo.firebase.pojo.ShiftSales
import com.dradalio.posmojo.firebase.pojo.ShiftSalesRow
import com.dradalio.posmojo.statics.RequestCode

import java.util.ArrayList

class ShiftSalesActivity : BaseChildAuthActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter


    lateinit var mBillService: BillService
    lateinit var mShiftSalesService: ShiftSalesService
    /**
     * Assigned only in the loadShiftSales callback, so the click handlers check isInitialized and
     * ignore taps until the first load has finished.
     */
    lateinit var row: ShiftSalesRow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shift_sales)
        title = "ลงข้อมูลกะ"

        initApp()
        // Services and data loading are deferred to this callback because both depend on
        // appSetting ids and the officer's user id.
        setOnLoginStateChanged {
            initApp2()
        }
    }

    override fun initApp() {
        initRecycleView()

        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btn_add_shift).setOnClickListener {
            if(!::row.isInitialized) return@setOnClickListener
            startShiftSalesActActivity()
        }

        findViewById<Button>(R.id.btn_open_shift).setOnClickListener {
            if(!::row.isInitialized) return@setOnClickListener
            if(isShiftSalesOpened()) {
                startShiftSalesCloseActivity()
            } else {
                startShiftSalesOpenActivity()
            }
        }

        findViewById<ImageView>(R.id.btn_edit_open).setOnClickListener {
            if(!::row.isInitialized) return@setOnClickListener
            startShiftSalesOpenActivity()
        }

        // A long press always starts the close screen, even when the row has no id and a normal
        // tap would start the open screen.
        findViewById<Button>(R.id.btn_open_shift).setOnLongClickListener {
            if(!::row.isInitialized) return@setOnLongClickListener true
            startShiftSalesCloseActivity()
            true
        }
    }

    fun initApp2() {
        // The guards create each service once, so later calls to initApp2 reuse the same instances
        // and only reload.
        if(!::mBillService.isInitialized) {
            mBillService = BillService(appSetting.businessId, appSetting.branchId)
        }

        if(!::mShiftSalesService.isInitialized) {
            mShiftSalesService = ShiftSalesService(appSetting.branchId)
        }

        loadShiftSales()
    }

    fun loadShiftSales() {
        showLoading()
        mShiftSalesService.findByUserId(appSetting.userIdOfficer!!) {
            hideLoading()
            // With no stored shift, the code builds a blank row with a null id, so
            // isShiftSalesOpened reports closed instead of the code failing on a null row.
            row = it ?: ShiftSalesRow(null, ShiftSales())
            row.data.act_details?.let {
                mRecycleViewAdapter.updateData(it)
            }
            updateUi()
        }
    }

    /**
     * The open branch sets the add button and sum wrapper visible at once, but the button label
     * and all four amounts change only when the income query returns.
     */
    fun updateUi() {
        if(isShiftSalesOpened()) {
            showLoading()
            // Cash income is summed from the shift's opened_at onward for the Firebase user.
            // opened_at is force-unwrapped, so an opened row is assumed to carry it.
            mBillService.getSumCashIncomeByUserId(
                row.data.opened_at!!, null, mFirebaseUser.uid) {
                hideLoading()
                findViewById<Button>(R.id.btn_open_shift).text = "ปิดกะ"
                row.data.income_money = it
                // Movements with a null money value count as 0. A null list gives an act_money of
                // 0.0.
                row.data.act_money = row.data.act_details?.sumByDouble {
                    it.money ?: 0.0
                } ?: 0.0
                // The expected drawer amount is opening cash plus cash income plus net movements.
                // For example, opening 1000, income 2500 and movements of 200 and -50 give 150 and
                // an expected total of 3650.
                row.data.expect_money = (row.data.open_money ?: 0.0) + it + (row.data.act_money ?: 0.0)

                findViewById<TextView>(R.id.v_open_money).text =
                    row.data.open_money.formatCurrencyWithSuffix(appSetting.branchCurrency)
                findViewById<TextView>(R.id.v_income_amount).text =
                    it.formatCurrencyWithSuffix(appSetting.branchCurrency)
                findViewById<TextView>(R.id.v_act_details_sum).text =
                    row.data.act_money.formatCurrencyWithSuffix(appSetting.branchCurrency)
                findViewById<TextView>(R.id.v_expect_money).text =
                    row.data.expect_money.formatCurrencyWithSuffix(appSetting.branchCurrency)
            }
            findViewById<Button>(R.id.btn_add_shift).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.v_act_details_sum_wrapper).visibility = View.VISIBLE


        } else {
            // Hiding the wrapper hides the movement sum, so that text is not reset here as the
            // other amounts are.
            findViewById<FrameLayout>(R.id.v_act_details_sum_wrapper).visibility = View.GONE
            findViewById<Button>(R.id.btn_add_shift).visibility = View.GONE
            findViewById<Button>(R.id.btn_open_shift).text = "เปิดกะ"
            findViewById<TextView>(R.id.v_open_money).text = "-"
            findViewById<TextView>(R.id.v_income_amount).text = "-"
            findViewById<TextView>(R.id.v_expect_money).text = "-"
        }
    }

    /**
     * Only a row loaded with a stored id counts as an opened shift. The blank fallback row never
     * does.
     */
    private fun isShiftSalesOpened(): Boolean {
        return row.id != null
    }

    private fun startShiftSalesOpenActivity() {
        startActivityForResult(Intent(this,
            ShiftSalesOpenActivity::class.java).apply {
            putExtra("object_row", row)
        }, RequestCode.SHIFT_SALES_OPEN_ACTIVITY)
    }

    private fun startShiftSalesCloseActivity() {
        startActivityForResult(Intent(this,
            ShiftSalesCloseActivity::class.java).apply {
            putExtra("object_row", row)
        }, RequestCode.SHIFT_SALES_CLOSE_ACTIVITY)
    }

    private fun startShiftSalesActActivity() {
        startActivityForResult(Intent(this,
            ShiftSalesActActivity::class.java).apply {
            putExtra("object_row", row)
        }, RequestCode.SHIFT_SALES_ACT_ACTIVITY)
    }

    /**
     * Only a successful close finishes this screen with an OK result. All other request codes and
     * results are passed to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            RequestCode.SHIFT_SALES_CLOSE_ACTIVITY -> {
                if(resultCode == Activity.RESULT_OK) {
                    finishResultOk()
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    private fun initRecycleView() {
        recyclerView = findViewById<View>(R.id.recycler_view) as RecyclerView
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)

        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = true

        // use a linear layout manager
        val llm = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = llm
        recyclerView.adapter = mRecycleViewAdapter
    }

    /**
     * The row is deleted only after the user confirms. The reload that follows refreshes the list,
     * the totals and the button state together.
     */
    fun deleteShiftAct(shiftAct: ShiftSales.ShiftAct) {
        SweetAlertDialog(this, 1)
            .setTitleText(getString(R.string.delete))
            .setContentText(getString(R.string.do_you_want_to_delete_this_item))
            .setConfirmText(getString(R.string.yes_delete_it))
            .setCancelText(getString(R.string.no))
            .setConfirmClickListener { sDialog ->
                sDialog.dismiss()

                // Reached only from list rows, which come from a loaded row's act_details.
                mShiftSalesService.deleteShiftAct(row.id!!, shiftAct) {
                    loadShiftSales()
                }
            }
            .show()
    }

    /**
     * An inner class, so rows can use the activity's appSetting, getColor and deleteShiftAct
     * directly.
     */
    inner class MyRecycleViewAdapter(val context: Context) :
        RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {

        var dataSet = ArrayList<ShiftSales.ShiftAct>()

        /**
         * The adapter keeps the passed list itself rather than a copy, and a full notify redraws
         * every row.
         */
        fun updateData(rows: ArrayList<ShiftSales.ShiftAct>) {
            this.dataSet = rows
            notifyDataSetChanged()
        }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int) {
                val act = dataSet[position]

                rowView.findViewById<TextView>(R.id.v_money).text =
                    act.money.formatCurrencyWithSuffix(appSetting.branchCurrency)
                // A positive amount takes one colour. Zero, negative and null amounts, with null
                // treated as 0, take the warning colour.
                if(act.money ?: 0.0 > 0) {
                    rowView.findViewById<TextView>(R.id.v_money).setTextColor(getColor(R.color.indicator_my_device))
                } else {
                    rowView.findViewById<TextView>(R.id.v_money).setTextColor(getColor(R.color.stock_warning))
                }
                rowView.findViewById<TextView>(R.id.v_title).text = act.title

                with(rowView.findViewById<ImageView>(R.id.btn_delete_row)) {
                    setOnClickListener {
                        deleteShiftAct(act)
                    }
                }

                // The divider is hidden only under the last row, so no line follows the final
                // item.
                if(position == itemCount -1) {
                    rowView.findViewById<View>(R.id.divider).visibility = View.GONE
                } else {
                    rowView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            return ListViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_shift_sales_act_delete, parent, false))
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

    }



}
