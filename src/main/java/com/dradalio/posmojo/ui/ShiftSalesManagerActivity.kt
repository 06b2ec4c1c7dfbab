/*
 * Lists the branch's sales shifts and opens the details screen for the one tapped. initApp builds
 * the ShiftSalesService for the branch and sets up the list. Every login state change then calls
 * loadShiftSales, which fetches all shifts and hands them to the adapter. Each row shows the
 * seller and the open time, and shows the close time and the cash difference only once the shift
 * is closed.
 */
package com.dradalio.posmojo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ShiftSalesService
import com.dradalio.posmojo.firebase.pojo.ShiftSalesRow
import com.dradalio.posmojo.statics.RequestCode

/**
 * The branch's shifts, newest first. A tapped shift opens ShiftSalesDetailsActivity.
 */
class ShiftSalesManagerActivity : BaseChildAuthActivity() {

    private lateinit var mShiftSalesService: ShiftSalesService
    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shift_sales_manager)
        title = "จัดการกะการขาย"

        // initApp runs before the login listener is set, so the adapter exists by the time the
        // first load arrives.
        initApp()
        // Fetches again on every login state change, whether signed in or out, because the
        // callback ignores its flag.
        setOnLoginStateChanged {
            loadShiftSales()
        }
    }

    override fun initApp() {
        // Built from the branch id alone.
        mShiftSalesService = ShiftSalesService(appSetting.branchId)
        initRecycleView()
        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finish()
        }
    }

    fun loadShiftSales() {
        showLoading()
        mShiftSalesService.findAll {
            // Loading is hidden before the list updates, and the fetched list becomes the
            // adapter's list without being copied.
            hideLoading()
            mRecycleViewAdapter.updateData(it)
        }
    }

    private fun startShiftSalesDetailsActivity(row: ShiftSalesRow) {
        // This class does not override onActivityResult, so coming back from the details screen
        // does not fetch again.
        startActivityForResult(Intent(this,
            ShiftSalesDetailsActivity::class.java).apply {
            putExtra("object_row", row)
        }, RequestCode.SHIFT_SALES_DETAILS_ACTIVITY)
    }

    private fun initRecycleView() {
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = true
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = mRecycleViewAdapter
    }

    /**
     * Turns dataSet rows into item_shift_sales_manager views and routes taps to
     * startShiftSalesDetailsActivity.
     */
    inner class MyRecycleViewAdapter(val context: Context) :
        RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {

        /**
         * updateData replaces this whole list, and bindView indexes into it by position.
         */
        var dataSet = ArrayList<ShiftSalesRow>()

        fun updateData(rows: ArrayList<ShiftSalesRow>) {
            this.dataSet = rows
            notifyDataSetChanged()
        }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int) {
                val row = dataSet[position]

                rowView.findViewById<TextView>(R.id.v_seller_name).text = row.data.seller_name
                rowView.findViewById<TextView>(R.id.v_opened_at).text =
                    DateTimeUtils.toHumanDateTime(row.data.opened_at)
                // An open shift has no close time and no counted cash yet.
                if (row.data.state_close) {
                    // Both values are written only for closed shifts; diff_money is formatted with
                    // the branch currency suffix.
                    rowView.findViewById<TextView>(R.id.v_closed_at).text =
                        DateTimeUtils.toHumanDateTime(row.data.closed_at)
                    rowView.findViewById<TextView>(R.id.v_diff_money).text =
                        row.data.diff_money.formatCurrencyWithSuffix(appSetting.branchCurrency)
                } else {
                    rowView.findViewById<TextView>(R.id.v_closed_at).text = "ยังไม่ปิดกะ"
                    rowView.findViewById<TextView>(R.id.v_diff_money).text = "-"
                }
                // Each bind sets a new listener that holds the current row, so a recycled view
                // opens the row it now shows.
                rowView.setOnClickListener {
                    startShiftSalesDetailsActivity(row)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            return ListViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_shift_sales_manager, parent, false))
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }
    }
}
