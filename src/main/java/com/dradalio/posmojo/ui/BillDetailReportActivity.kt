/*
 * Shows one paid bill. Its header fields come straight from the BillRow passed in the intent, and
 * its line items are fetched from BillItemService by the bill's id. initApp reads the extra and
 * builds the service before initRecycleView, updateUi and pullData run, because those methods use
 * billRow and the adapter. The header is filled at once. The item list starts empty and fills when
 * the fetch callback hands its rows to the adapter.
 */
package com.dradalio.posmojo.ui

import android.content.Context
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
import com.dradalio.base.toQuantityText
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BillItemService
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.BillRow
import com.dradalio.posmojo.statics.PaymentMethod

/**
 * One bill as it was paid: its header from the "bill_row" extra and its items from the branch's
 * bill items.
 */
class BillDetailReportActivity : BaseChildAuthActivity() {
    /**
     * Built in initApp for the business and branch currently held in appSetting.
     */
    private lateinit var mBillItemService: BillItemService
    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter
    /**
     * Set in initApp from the intent before any other method reads it.
     */
    lateinit var billRow: BillRow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill_detail_report)
        title = getString(R.string.bill_detail)
        initApp()
        // The login-state callback does nothing here. Both the header and the items are loaded
        // once, from initApp.
        setOnLoginStateChanged { }
    }

    override fun initApp() {
        // Every caller puts the tapped bill under "bill_row"; without it the screen cannot open.
        billRow = intent.getParcelableExtra("bill_row")!!
        mBillItemService = BillItemService(appSetting.businessId, appSetting.branchId)

        findViewById<Button>(R.id.btn_back).setOnClickListener { finish() }

        // The adapter must exist before pullData runs, because the fetch callback calls updateData
        // on it.
        initRecycleView()
        updateUi()
        pullData()
    }

    private fun pullData() {
        // A bill with no id has no items to fetch. The list stays empty and no loading indicator
        // is shown.
        val billId = billRow.id ?: return
        showLoading()
        mBillItemService.findAllByBillId(billId) {
            hideLoading()
            // The rows from the service become the adapter's list as they are, with no sorting or
            // filtering here.
            mRecycleViewAdapter.updateData(it)
        }
    }

    private fun updateUi() {
        val bill = billRow.data
        val currency = appSetting.branchCurrency
        findViewById<TextView>(R.id.v_bill_no).text = bill.bill_no
        findViewById<TextView>(R.id.v_checkout_at).text = DateTimeUtils.toHumanDateTime(bill.checkout_at)
        findViewById<TextView>(R.id.v_customer_name).text = bill.customer_name
        // Only qr_pay gets its own label. Every other value of payment_method shows as cash.
        findViewById<TextView>(R.id.v_payment_method).text = when (bill.payment_method) {
            PaymentMethod.qr_pay -> getString(R.string.qr_code)
            else -> getString(R.string.cash)
        }
        findViewById<TextView>(R.id.v_creator).text = bill.user_name_creator
        // Each money field is formatted with the branch currency, so the header and the item rows
        // match.
        findViewById<TextView>(R.id.v_money_amount).text = bill.money_amount.formatCurrency(currency)
        findViewById<TextView>(R.id.v_money_discount).text = bill.money_discount.formatCurrency(currency)
        findViewById<TextView>(R.id.v_money_income).text = bill.money_income.formatCurrency(currency)
        findViewById<TextView>(R.id.v_money_receive).text = bill.money_receive.formatCurrency(currency)
        findViewById<TextView>(R.id.v_money_change).text = bill.money_change.formatCurrency(currency)
    }

    private fun initRecycleView() {
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = mRecycleViewAdapter
    }

    inner class MyRecycleViewAdapter(val context: Context) :
        RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {

        var dataSet = ArrayList<BillItemRow>()

        /**
         * Replaces the held list rather than copying into it, then redraws every row.
         */
        fun updateData(rows: ArrayList<BillItemRow>) {
            dataSet = rows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_bill_detail_report, parent, false)
            return ListViewHolder(view)
        }

        override fun getItemCount() = dataSet.size

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int) {
                // item.qty and item.price form the middle line, and item.amount is shown as
                // stored, not recomputed from them. For qty 2 and price 15, the middle line is the
                // quantity text of 2, then " x ", then 15 in the branch currency format.
                val item = dataSet[position].data
                rowView.findViewById<TextView>(R.id.v_title).text = item.product_name
                rowView.findViewById<TextView>(R.id.v_qty).text =
                    "${item.qty.toQuantityText()} x ${item.price.formatCurrency(appSetting.branchCurrency)}"
                rowView.findViewById<TextView>(R.id.v_amount).text =
                    item.amount.formatCurrency(appSetting.branchCurrency)
            }
        }
    }
}
