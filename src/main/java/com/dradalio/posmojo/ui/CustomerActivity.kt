/*
 * Lists customers in a searchable RecyclerView and lets the user add or edit them. pullData
 * fetches all rows through CustomerService into baseRows and hands them to the inner adapter.
 * Typing in the search box filters baseRows by name into the adapter but leaves baseRows itself
 * unchanged. The add button opens a scanner, and the returned code yields a Pointz user id. That
 * user is looked up and saved as a customer. Tapping a row opens CustomerInputActivity, and a
 * successful save or an OK result from that screen calls pullData again.
 */
package com.dradalio.posmojo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.setAutoFabHind
import com.dradalio.base.toast
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.CustomerService
import com.dradalio.posmojo.firebase.PointzUserService
import com.dradalio.posmojo.firebase.pojo.CustomerRow
import com.dradalio.posmojo.statics.RequestCode
import kotlinx.android.synthetic.main.activity_customer.*
import kotlinx.android.synthetic.main.item_customer_linear.view.*
import java.util.Calendar

class CustomerActivity : BaseChildAuthActivity() {

        lateinit var mCustomerService: CustomerService
        /**
         * Full, unfiltered result of the last findAll; filterData searches it and falls back to
         * it.
         */
        private var baseRows = ArrayList<CustomerRow>()
        /**
         * Current search query; an empty string means no filter is applied.
         */
        private var searchText:String = ""
        private lateinit var mCustomerManageRecycleViewAdapter: MyRecycleViewAdapter
        private lateinit var mPointzUserService : PointzUserService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer)
        title = getString(R.string.customer)
        initApp()
    }

    /**
     * The services must be created before initRecycleView, because it calls pullData, which uses
     * mCustomerService.
     */
    override fun initApp() {
        mCustomerService = CustomerService()
        mPointzUserService = PointzUserService()
        initRecycleView()


        btn_add.setOnClickListener {
            startAddByScanActivity()
        }

        btn_back.setOnClickListener {
            finish()
        }
    }

    private fun downloadData() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.type = "text/csv"
        val calendar = Calendar.getInstance()
        val date = calendar.time
        intent.putExtra(Intent.EXTRA_TITLE,"day-"+ DateTimeUtils.toNormalDate(date)+".csv")
        startActivityForResult(intent, RequestCode.ACTION_CREATE_DOCUMENT)
    }

    /**
     * The scanner result comes back to onActivityResult under GENERAL_SCANNER_ACTIVITY, where only
     * the "code" extra is read.
     */
    private fun startAddByScanActivity() {
        val i = Intent(baseContext,GeneralScannerActivity::class.java).putExtra("activity_title","Scan For Add Customer")
        startActivityForResult(i,RequestCode.GENERAL_SCANNER_ACTIVITY)
    }

    /**
     * The whole row is passed as the "object_row" extra; the list reloads only if the input screen
     * returns RESULT_OK.
     */
    fun edit(row: CustomerRow){
        val i = Intent(baseContext, CustomerInputActivity::class.java).putExtra("object_row",row)
        startActivityForResult(i, RequestCode.CUSTOMER_INPUT_ACTIVITY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // These cases must match the request codes passed to startActivityForResult: CUSTOMER_INPUT_ACTIVITY for edit
        // and GENERAL_SCANNER_ACTIVITY for scan.
        when (requestCode) {
            RequestCode.CUSTOMER_INPUT_ACTIVITY -> if (resultCode == RESULT_OK) {
                    pullData()
            }
            RequestCode.GENERAL_SCANNER_ACTIVITY -> {
                if(data != null){
                    val result = data.getStringExtra("code")
                    if(result != null) {
                        // scanned code ends with the Pointz user id after the last "_"
                        val pointzUserId = result.split("_").last()
                        // For example, "shop_42" gives "42"; a code with no underscore is used
                        // whole.
                        addByPointzUserId(pointzUserId)
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Runs two asynchronous steps. The Pointz user is fetched by id, and only if one is found is
     * it saved as a customer under the business and branch from appSetting. A failed lookup shows
     * a fixed error toast and saves nothing.
     */
    private fun addByPointzUserId(pointzUserId: String) {
        mPointzUserService.findById(pointzUserId){
            if(it != null) {
                mCustomerService.saveByPointzUser(appSetting.businessId,appSetting.branchId,it){isOK, msg,row ->
                    toast((if (isOK) "OK" else "") + msg, 16);
                    if(isOK){pullData()}
                }
            }else{
                toast("เกิดข้อผิดพลาด", 16);
            }
        }


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.search_only, menu)
        val item = menu.findItem(R.id.action_search)
        val searchView = item.actionView as SearchView

        val edt_hint =  String.format("%s...", getString(R.string.customer_search))
        searchView.queryHint = edt_hint
        searchView.setOnQueryTextListener(object  : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Filtering runs on every text change, so the list already matches the query by
                // the time it is submitted.
                newText?.let {
                    filterByText(it)
                }
                return true;
            }

            // Returning true marks the submit as handled without starting any further search.
            override fun onQueryTextSubmit(query: String?): Boolean {

                return true;
            }
        })

        return true
    }

    fun filterByText(t: String){
        searchText = t
        filterData()
    }

    /**
     * Matching is a case-insensitive substring test on the customer name, e.g. "ann" matches
     * "Joanne". When the query is empty or nothing matches, the adapter gets baseRows itself, so
     * an unmatched search shows the full list rather than an empty one.
     */
    private fun filterData(){
        var ds = ArrayList<CustomerRow>()

        if(searchText != ""){
            ds = ArrayList(baseRows.filter {
                it.data.name!!.toUpperCase().contains( searchText.toUpperCase() )
            })
        }

        if(ds.isEmpty()) ds = baseRows


        mCustomerManageRecycleViewAdapter.updateData(ds)
    }

    /**
     * The adapter must be assigned before pullData runs, because the findAll callback calls
     * updateData on it.
     */
    private fun initRecycleView() {
        mCustomerManageRecycleViewAdapter = MyRecycleViewAdapter(baseContext)
        val rv = findViewById<RecyclerView>(R.id.recycler_view);
        rv.setHasFixedSize(true);
        rv.isNestedScrollingEnabled = false;
        rv.layoutManager = LinearLayoutManager(rv.context)

        rv.adapter = mCustomerManageRecycleViewAdapter;
        rv.setAutoFabHind(btn_add)

        pullData()
    }

    /**
     * Replaces baseRows with the fetched list and shows it; afterwards the adapter and baseRows
     * refer to the same list object.
     */
    fun pullData() {
        mCustomerService.findAll() {
            baseRows = it
            mCustomerManageRecycleViewAdapter.updateData(baseRows)

        }
    }

    inner class MyRecycleViewAdapter(val context: Context) :
        RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {
        /**
         * Rows currently shown. updateData replaces this reference without copying, so positions
         * index into whichever list was passed last.
         */
        var dataSet = ArrayList<CustomerRow>()
        fun updateData(customerRows : ArrayList<CustomerRow>) {
            dataSet = customerRows
            // Every row is redrawn, since no per-item change set is computed.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            return ListViewHolder(LayoutInflater.from(context).inflate(R.layout.item_customer_linear, parent, false))
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View) :
            RecyclerView.ViewHolder(rowView) {
            @SuppressLint("SetTextI18n")
            fun bindView(position: Int) {
                // position is always below dataSet.size, because getItemCount reports that size to
                // the RecyclerView.
                val row = dataSet.get(position)

                rowView.v_name.text = row.data.name

                rowView.v_points.text = "Points : ${row.data.points}"
                rowView.v_desc.text = row.data.desc

                // The listener captures the row bound here, so a tap edits the customer shown at
                // bind time.
                rowView.setOnClickListener {
                    edit(row)
                }
            }
        }
    }


}
