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
import com.dradalio.base.formatCurrency
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.pojo.Bill
import com.dradalio.posmojo.firebase.pojo.BillRow
import com.dradalio.posmojo.statics.PaymentMethod
import kotlin.math.absoluteValue

/**
 * Bill history: the branch's paid bills, newest first. A tapped bill opens BillDetailReportActivity.
 */
class BillReportActivity : BaseChildAuthActivity() {
    private lateinit var mBillService: BillService
    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill_report)
        title = getString(R.string.bill_report)
        initApp()
        // isOnOtherBranchMode reads the signed-in user, so the list loads after login.
        setOnLoginStateChanged {
            updateData()
        }
    }

    override fun initApp() {
        mBillService = BillService(appSetting.businessId, appSetting.branchId)
        initRecycleView()
        findViewById<Button>(R.id.btn_back).setOnClickListener { finish() }
    }

    private fun updateData() {
        showLoading()
        mBillService.findAllPaid {
            hideLoading()
            mRecycleViewAdapter.updateData(it)
        }
    }

    fun initRecycleView() {
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = mRecycleViewAdapter
    }

    fun startBillDetailReportActivity(billRow: BillRow) {
        val i = Intent(this, BillDetailReportActivity::class.java)
        i.putExtra("bill_row", billRow)
        startActivityForResult(i, 9015)
    }

    inner class MyRecycleViewAdapter(val context: Context) :
        RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {

        var dataSet = ArrayList<BillRow>()

        fun updateData(billRows: ArrayList<BillRow>) {
            dataSet = billRows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_bill_report_linear, parent, false)
            return ListViewHolder(view)
        }

        override fun getItemCount() = dataSet.size

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {

            fun bindView(position: Int) {
                val row = dataSet[position]

                rowView.findViewById<TextView>(R.id.v_bill_no).text = row.data.bill_no
                rowView.findViewById<TextView>(R.id.v_checkout_at_date).text = DateTimeUtils.toHumanDate(row.data.checkout_at)
                rowView.findViewById<TextView>(R.id.v_checkout_at_time).text = DateTimeUtils.toHumanTime(row.data.checkout_at)
                rowView.findViewById<TextView>(R.id.v_money_income).text = row.data.money_amount.formatCurrency(appSetting.branchCurrency)
                rowView.findViewById<TextView>(R.id.v_payment_method).text = getPaymentMethodText(row.data)
                val creator = rowView.findViewById<TextView>(R.id.v_creator)
                if (row.data.user_name_creator.isNullOrBlank()) {
                    creator.visibility = View.GONE
                } else {
                    creator.text = getString(R.string.seller) + " : " + row.data.user_name_creator
                    creator.visibility = View.VISIBLE
                }

                // Profit is not shown to a device working in another owner's branch.
                if (isOnOtherBranchMode()) {
                    rowView.findViewById<TextView>(R.id.v_item_profit).visibility = View.GONE
                } else {
                    rowView.findViewById<TextView>(R.id.v_item_profit).run {
                        if ((row.data.money_profit ?: 0.0) < 0) {
                            setTextColor(getColor(R.color.stock_warning))
                            text = "ขาดทุน ${(row.data.money_profit!!.absoluteValue).formatCurrency(appSetting.branchCurrency)} "
                        } else {
                            setTextColor(getColor(R.color.stock_normal))
                            text = "กำไร ${row.data.money_profit.formatCurrency(appSetting.branchCurrency)} "
                        }
                    }
                }
                rowView.findViewById<TextView>(R.id.v_details).text = getDetail(row.data)
                rowView.setOnClickListener { startBillDetailReportActivity(row) }
            }
        }

        fun getDetail(bill: Bill): String {
            return when (bill.money_discount) {
                0.0 -> String.format("มูลค่า %s ", bill.money_amount)
                else -> String.format("มูลค่า %s ลด %s ชำระ %s", bill.money_amount, bill.money_discount, bill.money_income)
            }
        }

        fun getPaymentMethodText(bill: Bill): String {
            return when (bill.payment_method) {
                PaymentMethod.qr_pay -> resources.getString(R.string.qr_code)
                else -> resources.getString(R.string.cash)
            }
        }
    }
}
