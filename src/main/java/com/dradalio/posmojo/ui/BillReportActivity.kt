/*
 * Lists the branch's paid bills and opens the detail screen for a tapped bill, reusing the row
 * adapter of ReportMonthActivity. The tapped BillRow travels under the "bill_row" extra, which
 * BillDetailReportActivity requires. initApp builds the service and the adapter first. The fetch
 * runs only from the login-state callback, so the list fills once a user is signed in.
 */
package com.dradalio.posmojo.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.pojo.BillRow
import com.dradalio.posmojo.statics.RequestCode

/**
 * Bill history: the branch's paid bills, newest first. A tapped bill opens BillDetailReportActivity.
 */
class BillReportActivity : BaseChildAuthActivity() {
    private lateinit var mBillService: BillService
    /**
     * Borrowed from ReportMonthActivity. Its click lambda receives the tapped BillRow.
     */
    private lateinit var mRecycleViewAdapter: ReportMonthActivity.MyRecycleViewAdapter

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
        // Runs again on every login-state change. Each time, the loading indicator shows until the
        // service calls back.
        mBillService.findAllPaid {
            hideLoading()
            mRecycleViewAdapter.updateData(it)
        }
    }

    fun initRecycleView() {
        mRecycleViewAdapter = ReportMonthActivity.MyRecycleViewAdapter(baseContext, this) { startBillDetailReportActivity(it) }
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = mRecycleViewAdapter
    }

    fun startBillDetailReportActivity(billRow: BillRow) {
        val i = Intent(this, BillDetailReportActivity::class.java)
        i.putExtra("bill_row", billRow)
        // The request code only starts the screen; this activity does not override
        // onActivityResult.
        startActivityForResult(i, RequestCode.BILL_DETAIL_REPORT_ACTIVITY)
    }
}
