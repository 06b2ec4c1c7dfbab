/*
 * Shows one shift-sales row passed in the launching intent under "object_row". It shows the
 * opening, income, actual and expected money as currency text, and the row's act entries as a
 * list. onCreate sets the layout, then initApp builds the bill and shift services, reads the row
 * and sets up the RecyclerView, which then calls updateUi. Order matters: the adapter must exist
 * before updateUi passes it the act details. The inner adapter reads the activity's appSetting and
 * getColor, so it only works inside this activity.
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
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.ShiftSalesService
import com.dradalio.posmojo.firebase.pojo.ShiftSales
import com.dradalio.posmojo.firebase.pojo.ShiftSalesRow

class ShiftSalesDetailsActivity : BaseChildAuthActivity() {

    private lateinit var mShiftSalesService: ShiftSalesService
    lateinit var mBillService: BillService
    lateinit var row: ShiftSalesRow
    private lateinit var mRecycleViewAdapter: com.dradalio.posmojo.ui.ShiftSalesDetailsActivity.MyRecycleViewAdapter
    lateinit var recyclerView: androidx.recyclerview.widget.RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.dradalio.posmojo.R.layout.activity_shift_sales_details)
        title = "ข้อมูลกะ"
        initApp()

        setOnLoginStateChanged {
        }
    }

    override fun initApp() {
        val billService = BillService(businessId = appSetting.businessId, branchId = appSetting.branchId)
        val shiftSalesService = ShiftSalesService(branchId = appSetting.branchId)
        this.mBillService = billService
        this.mShiftSalesService = shiftSalesService

        // The !! throws if the extra is absent. The row must be read before initRecycleView,
        // because updateUi reads it right away.
        row = intent.getParcelableExtra("object_row")!!

        initRecycleView()

        findViewById<Button>(com.dradalio.posmojo.R.id.btn_back).setOnClickListener {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {

            // Only an OK result on this request code closes the screen with an OK result; any
            // other result code on it is ignored, and other request codes go to the superclass.
            9042 -> {
                if (resultCode == Activity.RESULT_OK){
                    finishResultOk()
                }
            }

            else ->  super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun initApp2() {


    }

    private fun initRecycleView() {

        recyclerView =  findViewById(com.dradalio.posmojo.R.id.recycler_view)
        mRecycleViewAdapter =
            MyRecycleViewAdapter(
                this.baseContext
            )
        // Each row is one inflated item, so the list's own size does not change with its contents.
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = true
        val layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mRecycleViewAdapter

        // Called last so that mRecycleViewAdapter is already assigned when updateUi passes it
        // data.
        updateUi()
    }

    fun updateUi() {

        findViewById<TextView>(com.dradalio.posmojo.R.id.v_open_money).text =
            row.data?.open_money.formatCurrencyWithSuffix(appSetting.branchCurrency)

        findViewById<TextView>(com.dradalio.posmojo.R.id.v_income_amount).text =
            row.data?.income_money.formatCurrencyWithSuffix(appSetting.branchCurrency)


        findViewById<TextView>(com.dradalio.posmojo.R.id.v_act_details_sum).text =
            row.data?.act_money.formatCurrencyWithSuffix(appSetting.branchCurrency)

        findViewById<TextView>(com.dradalio.posmojo.R.id.v_expect_money).text =
            row.data?.expect_money.formatCurrencyWithSuffix(appSetting.branchCurrency)

        //act_details
        row.data?.act_details?.apply {
            if (size > 0) {
                findViewById<FrameLayout>(com.dradalio.posmojo.R.id.v_act_details_sum_wrapper).visibility =
                    View.VISIBLE
                mRecycleViewAdapter.updateData(this)
            } else {
                findViewById<FrameLayout>(com.dradalio.posmojo.R.id.v_act_details_sum_wrapper).visibility =
                    View.GONE
            }
        }


    }

    inner class MyRecycleViewAdapter(private val context: Context) :
        androidx.recyclerview.widget.RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {

        /**
         * Starts empty, so getItemCount returns 0 until updateData is called.
         */
        var dataSet = arrayListOf<ShiftSales.ShiftAct>()

        fun updateData(rows: ArrayList<ShiftSales.ShiftAct>) {
            // Stores the caller's list reference rather than a copy, then tells the view to rebind
            // every row.
            dataSet = rows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, p1: Int): ListViewHolder {
            val view = LayoutInflater.from(context).inflate(
                com.dradalio.posmojo.R.layout.item_shift_sales_act,
                parent, false
            )
            return ListViewHolder(view)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(
            rowView
        ) {

            fun bindView(position: Int) {

                val act = dataSet[position]

                rowView.findViewById<TextView>(com.dradalio.posmojo.R.id.v_money).text = act.money.formatCurrencyWithSuffix(appSetting.branchCurrency)

                // A null amount counts as 0.0, so null, zero and negative amounts get the
                // stock_warning color. For example, 12.5 gets indicator_my_device and 0.0 gets
                // stock_warning. Both branches set a color because recycled holders keep the
                // previous row's color.
                if ((act.money ?: 0.0) > 0.0) {
                    rowView.findViewById<TextView>(com.dradalio.posmojo.R.id.v_money)
                            .setTextColor(getColor(com.dradalio.posmojo.R.color.indicator_my_device))
                } else {
                    rowView.findViewById<TextView>(com.dradalio.posmojo.R.id.v_money)
                            .setTextColor(getColor(com.dradalio.posmojo.R.color.stock_warning))
                }


                rowView.findViewById<TextView>(com.dradalio.posmojo.R.id.v_title).text = act.title

                // divider
                if (position == itemCount - 1) {
                    rowView.findViewById<View>(com.dradalio.posmojo.R.id.divider).visibility = View.GONE
                } else {
                    rowView.findViewById<View>(com.dradalio.posmojo.R.id.divider).visibility = View.VISIBLE
                }

            }
        }
    }

}
