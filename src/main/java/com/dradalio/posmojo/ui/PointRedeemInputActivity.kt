/*
 * Runs a point-redemption screen: the officer scans a code to pick a customer, taps reward rows to
 * build a selection whose point total must stay within that customer's balance, then saves one
 * redemption record and cuts the points. initApp creates the services, hides the balance labels,
 * wires the buttons and builds the list, which fills once rewards load. A scan result goes to
 * setCustomer, a row tap goes to chooseReward, and the redeem button goes to save, which validates
 * and then chains the record write, the point cut and the finish. These steps share three pieces
 * of state: customerRow, mRewardCollections for the chosen rewards, and rewardRows for the loaded
 * catalogue.
 */
package com.dradalio.posmojo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.doVibrateLong
import com.dradalio.base.toForTextView
import com.dradalio.base.toast
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.CustomerService
import com.dradalio.posmojo.firebase.PointRedeemService
import com.dradalio.posmojo.firebase.RewardCollections
import com.dradalio.posmojo.firebase.RewardService
import com.dradalio.posmojo.firebase.pojo.CustomerRow
import com.dradalio.posmojo.firebase.pojo.PointRedeem
import com.dradalio.posmojo.firebase.pojo.PointRedeemRow
import com.dradalio.posmojo.firebase.pojo.RewardRow
import com.dradalio.posmojo.statics.RequestCode

import java.util.ArrayList

class PointRedeemInputActivity : BaseChildAuthActivity(), ActivityInterface.InputActivityInterface {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point_redeem_input)
        setTitle("แลกแต้ม")

        initApp()
        setOnLoginStateChanged {}
    }

    /**
     * Stays null until a scan lookup finishes, and every lookup replaces it, even when the result
     * is null.
     */
    var customerRow: CustomerRow? = null
    lateinit var mCustomerService: CustomerService
    lateinit var mPointRedeemService: PointRedeemService
    /**
     * Services are created before initRecycleView because pullReward uses mRewardService.
     * setInputData hides the balance labels until a customer is found.
     */
    override fun initApp() {
        mCustomerService = CustomerService()
        mRewardService = RewardService(appSetting.businessId, appSetting.branchId)
        mPointRedeemService = PointRedeemService(appSetting.branchId)

        setInputData()


        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finish()
        }

        findViewById<ImageButton>(R.id.btn_select_customer).setOnClickListener {
            startSelectByScanActivity()
        }

        findViewById<Button>(R.id.btn_redeem).setOnClickListener {
            save()
        }

        findViewById<ImageButton>(R.id.btn_reset).setOnClickListener {
            resetForm()
        }

        initRecycleView()
    }

    private fun resetForm() {
        // Clears only the chosen rewards. The selected customer stays, and the cut/remain labels
        // are set back to match the empty selection.
        mRewardCollections.clearAll();
        updateUi()
        findViewById<TextView>(R.id.v_cut_point).text =
            "ต้องใช้แต้ม : ${mRewardCollections.getPointsCut().toForTextView()}"
        findViewById<TextView>(R.id.v_remain_point).text =
            "จะเหลือแต้ม : ${((customerRow?.data?.points ?: 0.0) - mRewardCollections.getPointsCut()).toForTextView()}"
    }

    private fun startSelectByScanActivity() {
        startActivityForResult(
            Intent(
                baseContext,
                GeneralScannerActivity::class.java
            ).putExtra("activity_title", "Scan For Select Customer"),
            RequestCode.GENERAL_SCANNER_ACTIVITY
        )
    }


    /**
     * Only the scanner request is handled here. If the intent or its "code" extra is null, nothing
     * happens.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCode.GENERAL_SCANNER_ACTIVITY -> {
                // The scanned code ends with the customer's user id after the last "_"
                data?.getStringExtra("code")?.run {

                    // For example "a_b_42" splits to [a, b, 42] and "42" is looked up. A code
                    // without "_" is used whole.
                    setCustomer(this.split("_").last())

                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }

    }

    /**
     * The callback's success flag and error are not read. The result replaces customerRow, the
     * name is cleared, and resetForm empties the selection, so rewards chosen for an earlier
     * customer never carry over.
     */
    private fun setCustomer(userId: String) {
        showLoading()
        mCustomerService.findByPointzUserId(
            appSetting.businessId,
            appSetting.branchId,
            userId
        ) { isSuccess, e, r ->
            hideLoading()
            customerRow = r
            findViewById<TextView>(R.id.v_customer_name).text = ""
            resetForm()
            customerRow?.let {
                // When the row has no data, the labels keep their current visibility and the name
                // stays blank, so formValidate will reject a save.
                if (it.data == null) return@let

                findViewById<TextView>(R.id.v_customer_points).visibility = View.VISIBLE
                findViewById<TextView>(R.id.v_cut_point).visibility = View.VISIBLE
                findViewById<TextView>(R.id.v_remain_point).visibility = View.VISIBLE

                // A null balance reports "Customer Not Found" and a balance of zero or less
                // reports "Point Not Enough". The name is filled only for a positive balance,
                // which is the state formValidate needs before a save.
                if (customerRow?.data?.points != null) {
                    if (customerRow!!.data.points!! > 0) {
                        findViewById<TextView>(R.id.v_customer_name).text = customerRow!!.data.name ?: ""
                        findViewById<TextView>(R.id.v_customer_points).text =
                            "Points : ${customerRow!!.data.points.toForTextView()}"
                    } else {
                        toast("Point Not Enough")
                    }
                } else {
                    toast("Customer Not Found")
                }
            }


        }
    }

    private lateinit var mRewardService: RewardService


    /**
     * Holds the chosen rewards. This screen reads a per-row count through getQty and the total
     * through getPointsCut, and getJson serialises the selection for the saved record.
     */
    var mRewardCollections = RewardCollections();
    private var rewardRows = arrayListOf<RewardRow>()


    /**
     * The loaded list becomes both rewardRows and the adapter's dataSet, so formValidate and the
     * list work from the same rows.
     */
    private fun pullReward() {

        mRewardService.findAll {

            rewardRows = it
            mRecycleViewAdapter.updateData(rewardRows)

        }

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.point_redeem_input, menu)
        return true
    }


    /**
     * The screen handles no menu items itself, so every selection goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {

        else -> {
            super.onOptionsItemSelected(item)
        }
    }


    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter

    /**
     * The adapter must exist before pullReward runs, because the reward callback and updateUi both
     * use it.
     */
    private fun initRecycleView() {
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)

        findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            adapter = mRecycleViewAdapter
        }

        pullReward()
    }

    /**
     * An inner class, so rows can read the activity's mRewardCollections and call chooseReward.
     */
    inner class MyRecycleViewAdapter(val context: Context) :
        RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {

        var dataSet = arrayListOf<RewardRow>()


        /**
         * Swaps in the new list and redraws every row.
         */
        fun updateData(list: ArrayList<RewardRow>) {
            dataSet = list
            notifyDataSetChanged()

        }

        /**
         * Redraws all rows with the same data so the quantity badges follow mRewardCollections
         * after a change.
         */
        fun refresh() {
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {

            return ListViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.item_point_redeem_reward,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount() = dataSet.size

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {

            holder.bindView(position)
        }


        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {

            /**
             * Views are recycled, so both branches set the badge visibility. For example, a
             * quantity of 2 shows "x 2", while 0 hides the badge. The click listener is set again
             * on each bind so it points at this position's reward.
             */
            fun bindView(position: Int) {

                Glide
                    .with(context)
                    .load("")
                    .placeholder(R.drawable.img_box)
                    .into(rowView.findViewById<ImageView>(R.id.v_image));


                val row = dataSet[position]

                val qty = mRewardCollections.getQty(row)
                if (qty > 0) {
                    rowView.findViewById<TextView>(R.id.v_qty).run {
                        visibility = View.VISIBLE
                        text = "x " + qty.toString()
                    }

                } else {
                    rowView.findViewById<TextView>(R.id.v_qty).run {
                        visibility = View.GONE
                    }

                }

                rowView.findViewById<TextView>(R.id.v_points).text =
                    "Points : ${row.data.points.toForTextView()}"
                rowView.findViewById<TextView>(R.id.v_name).text = row.data.name
                rowView.findViewById<TextView>(R.id.v_desc).text = row.data.desc

                rowView.setOnClickListener {
                    chooseReward(row);
                }

            }


        }


    }


    /**
     * The new total is the current selection plus this reward. For example, with 60 chosen, a
     * 30-point reward and a balance of 100, 90 ≤ 100 is accepted. A further 30 would give 120, so
     * it is rejected with a long vibration and a message.
     */
    private fun chooseReward(row: RewardRow) {

        val d: Double = mRewardCollections.getPointsCut() + row.data.points!!

        if (customerRow != null) {
            // A customer whose balance is null makes the let return null, which is not equal to
            // true, so the tap is rejected.
            if (customerRow!!.data?.points?.let { it >= d } == true) {
                mRewardCollections.keepReward(row)
                updateUi()

                // The remaining balance is the customer's points minus everything chosen, e.g. 100
                // - 60 = 40. resetForm also sets these labels again when the selection is
                // cleared.
                val customerPoint: Double = customerRow!!.data.points ?: 0.0
                val quotaPoint = mRewardCollections.getPointsCut()
                findViewById<TextView>(R.id.v_cut_point).text =
                    "ต้องใช้แต้ม : ${quotaPoint.toForTextView()}"
                findViewById<TextView>(R.id.v_remain_point).text =
                    "จะเหลือแต้ม : ${(customerPoint - quotaPoint).toForTextView()}"

            } else {
                doVibrateLong()
                toast("จำนวนแต้มไม่พอ")
            }
        } else {
            // Without a scanned customer, no reward can be chosen.
            doVibrateLong()
            toast("กรุณาเลือกลูกค้า")
        }

    }

    /**
     * Only redraws the list. Callers set the point labels themselves.
     */
    private fun updateUi() {
        mRecycleViewAdapter.refresh()
    }


    /**
     * Only rows in the loaded rewardRows are checked for a count. The blank-name check stands for
     * "no valid customer", because setCustomer fills the name only for a positive balance. The
     * result is passed to the callback right away.
     */
    override fun formValidate(function: (isValid: Boolean) -> Unit) {
        var isValid = true
        // A non-blank customer name and at least one chosen reward are needed for saving.
        if (rewardRows.none { mRewardCollections.getQty(it) > 0 }) {
            isValid = false
        }
        findViewById<TextView>(R.id.v_customer_name).let {
            if (it.getText().isNullOrBlank()) {
                it.error = "ต้องเลือกลูกค้าก่อน"
                isValid = false
            } else {
                it.error = null
            }
        }


        function(isValid)
    }


    override fun delete() {

    }

    override fun finishWithSaveChange(saveChange: Boolean) {

    }

    override fun isDataChanged(): Boolean {
        return true
    }


    /**
     * The button is disabled before any write so a second tap cannot start another redemption. The
     * point cut runs only inside the save callback, and finishResultOk runs only after the cut, so
     * the screen closes once both writes have reported back.
     */
    override fun save() {

        formValidate { isValid: Boolean ->
            if (isValid) {
                findViewById<Button>(R.id.btn_redeem).isEnabled = false
                PointRedeem().also {
                    it.business_id = appSetting.businessId
                    it.branch_id = appSetting.branchId
                    it.desc = appSetting.branchId
                    // The stored points equal the selection total that chooseReward kept within
                    // the balance, and the same value is passed to cutPoint.
                    it.points = mRewardCollections.getPointsCut();
                    it.redeem_type = PointRedeem.RedeemType.reward;
                    it.json_data = mRewardCollections.getJson();
                    it.customer_id = customerRow?.id
                    it.user_id_customer = customerRow?.data?.user_id
                    // The officer is the signed-in user, while the customer fields come from the
                    // scanned customerRow.
                    it.user_id_officer = mFirebaseUser.uid

                }.also { pointRedeem ->
                    mPointRedeemService.save(PointRedeemRow(null, pointRedeem)) {
                        mCustomerService.cutPoint(
                            customerRow?.id!!,
                            pointRedeem.points!!
                        ) {
                            finishResultOk()
                        }
                    }
                }
            } else {
                toast("มีข้อผิดพลาด")
            }
        }

    }


    /**
     * Keeps the balance, cut and remaining labels hidden until setCustomer finds a customer with
     * data.
     */
    override fun setInputData() {
        findViewById<TextView>(R.id.v_customer_points).visibility = View.GONE
        findViewById<TextView>(R.id.v_cut_point).visibility = View.GONE
        findViewById<TextView>(R.id.v_remain_point).visibility = View.GONE
    }

}
