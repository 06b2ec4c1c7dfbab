/*
 * Shows the items of one bill, grouped into numbered order sections, and lets the user edit or
 * delete items and edit the bill itself. Setup runs in two stages. initApp builds the service,
 * commanders and dialogs at once. The bill manager, bill loading and ads wait for the login-state
 * callback, so any code that touches mBillManager depends on that callback having run. Loading,
 * item edits and deletions all end in updateUi, which refreshes the title, totals and sectioned
 * list from the manager's bill holder. Leaving by back, home or the back button first syncs the
 * bill, then finishes.
 */
package com.dradalio.posmojo.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.doVibrateShort
import com.dradalio.base.formatCurrency
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextView
import com.dradalio.libs.DrawableMarker
import com.dradalio.libs.GlideApp
import com.dradalio.libs.ads.BannerAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.DiningTableRow
import com.dradalio.posmojo.models.BillManager
import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import kotlinx.android.synthetic.main.activity_bill_item_section.*

class BillItemSectionActivity : BaseChildAuthActivity(), BillItemModifyContract.ParentWorker, DialogInputBillContract.ParentWorker {

    // Assigned only inside the login-state callback. loadBill, editBill, updateUi and the item
    // handlers all use it without an initialization check.
    private lateinit var mBillManager: BillManager
    private lateinit var mDialogInputBill: DialogInputBill
    private lateinit var mBannerAds: BannerAds
    private lateinit var billItemCommander: BillItemCommander
    private lateinit var dialogBillItem: DialogBillItem
    private lateinit var dialogInputBillCommander: DialogInputBillCommander

    // Built once from the branch settings. The isInitialized guard in initApp keeps an existing
    // instance if initApp runs again.
    private lateinit var mBillService: BillService

    private val diningTableRows = ArrayList<DiningTableRow>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill_item_section)

        initApp()
        // Order matters inside this block: the manager must exist before loadBill, because
        // loadBill calls it straight away.
        setOnLoginStateChanged {
            initApp2()
            mBillManager = BillManager(this, currentUserRow, appSetting)
            loadBill()
            initAds()
        }
    }

    override fun initApp() {
        if (!::mBillService.isInitialized) {
            mBillService = BillService(appSetting.businessId, appSetting.branchId)
        }
        supportActionBar?.setSubtitle(getString(R.string.bill_item))

        billItemCommander = BillItemCommander(this)
        dialogInputBillCommander = DialogInputBillCommander(this)
        mDialogInputBill = DialogInputBill(this, dialogInputBillCommander)

        btn_back.setOnClickListener { finishResultOkSync() }


        initDialog()
    }


    private fun initApp2() {
        if (appSetting.isOnOtherBranchMode(currentUserRow?.id)) {
            v_device_indicator.background = getDrawable(R.color.indicator_officer_device)
        } else {
            v_device_indicator.background = getDrawable(R.color.indicator_my_device)
        }

        // The long-press listener is registered in the same callback that creates mBillManager,
        // which editBill relies on.
        window.findViewById<View>(R.id.action_bar)
                .setOnLongClickListener {
                    editBill()
                    true
                }
    }


    // Shows the spinner, then hides it and redraws from the freshly loaded holder once the manager
    // calls back. Also reused after the bill is saved from the edit dialog.
    fun loadBill() {
        showLoading()
        mBillManager.loadBillHolder {
            hideLoading()
            updateUi()
        }
    }


    private fun initAds() {

        // The banner is created only when ads are not hidden for this user. The isInitialized
        // check below skips all ad work when it was never created. Opening an ad removes it and
        // hides banners for the rest of the day.
        if (!appSetting.isHideAdsBanner(mFirebaseUser.uid)) {
            mBannerAds = BannerAds(this, adView)
        }
        if (::mBannerAds.isInitialized) {
            mBannerAds.setOnAdOpened {
                mBannerAds.removeAds()
                appSetting.hideAdsBannerToday()
            }
            mBannerAds.loadAds()
        }
    }


    override fun onBackPressed() {
        finishResultOkSync()
    }


    // Once the bill manager exists, the bill is synced before closing, and the screen finishes
    // once the sync reports back, whether or not it succeeded.
    private fun finishResultOkSync() {
        if (!::mBillManager.isInitialized) {
            finishResultOk()
            return
        }
        showLoading()
        mBillManager.syncBill { success, bill ->
            hideLoading()
            finishResultOk()
        }
    }


    // Only the home arrow is handled here, and it takes the same sync-then-finish path as back.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == android.R.id.home -> {
                finishResultOkSync()
                true
            }
            else -> false
        }
    }

    // The dialog hands back the edited row, which is passed along with the original so the manager
    // can replace one with the other.
    fun editItem(item: BillItemRow) {
        dialogBillItem.show(item) { updateNormalBillItem(item, it) }
    }

    // Syncs first so the dialog opens on the current bill. The sync result is ignored. If the
    // holder is null, nothing is shown. A saved bill triggers a full reload.
    private fun editBill() {

        showLoading()
        mBillManager.syncBill { s, b ->
            hideLoading()
            mBillManager.billHolder?.let {
                mDialogInputBill.show(it.billRow, appSetting) { bill ->
                    mBillManager.saveBill(bill) {
                        loadBill()
                    }
                }
            }
        }

    }

    // Requires a loaded bill holder and a non-null billColorInt; either being null throws. The
    // summary pairs the number of item rows with the bill's total quantity, using 0 when qty is
    // null. For example, 3 rows totalling 5 pieces reads as 3 kinds and 5 pieces.
    fun updateUi() {

        mBillManager.billHolder!!.let {
            title = it.billRow.data.customer_name
            supportActionBar?.run {

                setLogo(BitmapDrawable(resources, DrawableMarker(baseContext).getDrawableCustomerBitmap(it.billRow.data.billColorInt!!,
                        40
                )))
            }

            v_amount.text = it.billRow.data.money_amount.formatCurrencyWithSuffix(appSetting.branchCurrency)

            v_bill_summary.text = (it.billItemRows.size.toString() + " " + getString(R.string.kinds_of_products) + " (" + (it.billRow.data.qty ?: 0.0).toForTextView() + " " + getString(R.string.pieces) + ")")

            initRecycleView()
        }
    }


    override fun updateNormalBillItem(billItemRowOld: BillItemRow, billItemRowNew: BillItemRow) {
        // The update callback is empty, so updateUi runs immediately rather than after the manager
        // confirms the change.
        mBillManager.currentBillUpdateItem(billItemRowOld, billItemRowNew) { }

        updateUi()

        doVibrateShort()
    }

    override fun deleteBillItem(billItemRow: BillItemRow) {
        mBillManager.currentBillDeleteItem(billItemRow)
        updateUi()
        doVibrateShort()
    }


    // Builds a new adapter on every refresh, so old sections and holders are dropped rather than
    // updated in place.
    fun initRecycleView() {
        val sectionAdapter = SectionedRecyclerViewAdapter()

        sectionAdapter.removeAllSections()

        // makeSubRef is called before sections is read, and the loop below depends on that order.
        mBillManager.billHolder!!.makeSubRef()

        // Section titles count from one: index 0 becomes Order #1. Each section gets its own copy
        // of the row list.
        mBillManager.billHolder!!.sections.forEachIndexed { index, billHolder ->
            sectionAdapter.addSection(MySection(this, "Order #${(index + 1)}", ArrayList(billHolder.billItemRows)))
        }

        recycler_view.layoutManager = LinearLayoutManager(this)

        recycler_view.adapter = sectionAdapter
    }


    private fun initDialog() {
        dialogBillItem = DialogBillItem(this, appSetting.branchCurrency, billItemCommander)
    }


    // Binds one header and a fixed list of rows, using the header and item layouts given in the
    // parameters.
    inner class MySection internal constructor(var context: Context, var header: String, var dataSet: ArrayList<BillItemRow>) : Section(SectionParameters.builder()
            .headerResourceId(R.layout.item_bill_item_header)
            .itemResourceId(R.layout.item_bill_item_linear)
            .build()) {

        override fun getContentItemsTotal(): Int {
            return dataSet.size
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {

            val itemHolder = holder as ItemViewHolder

            itemHolder.bindView(position)
        }


        override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
            return ItemViewHolder(view!!)
        }

        override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
            return HeaderViewHolder(view!!)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
            (holder as HeaderViewHolder).bindView(header)
        }

        inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            fun bindView(header: String) {
                itemView.findViewById<TextView>(R.id.header_title).text = header
                // The header total sums each row's amount, treating null as zero. For example,
                // 10.0, null and 5.5 give 15.5.
                itemView.findViewById<TextView>(R.id.header_amount).text = dataSet.sumByDouble { it.data.amount ?: 0.0 }.formatCurrencyWithSuffix(appSetting.branchCurrency)
            }
        }

        inner class ItemViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {


            fun bindView(position: Int) {

                // The position is relative to this section's dataSet, not to the whole adapter.
                val row = dataSet[position]

                // Glide shows the box placeholder while loading; a null image_url is passed as an
                // empty string.
                GlideApp.with(applicationContext)
                        .load(row.data.image_url ?: "")
                        .placeholder(R.drawable.img_box)
                        .into(itemView.findViewById<ImageView>(R.id.v_product_image))
                itemView.findViewById<TextView>(R.id.v_name).text = row.data.product_name
                // Each row must have a non-null qty, or binding throws. For example, price 2.0 and
                // qty 3 display as the formatted price, then x, then the quantity.
                itemView.findViewById<TextView>(R.id.v_price_qty).text = String.format("%s x %s", row.data.price.formatCurrency(appSetting.branchCurrency), row.data.qty!!.toForTextView())
                itemView.findViewById<TextView>(R.id.v_amount).text = row.data.amount.formatCurrencyWithSuffix(appSetting.branchCurrency)

                // Tapping a row opens the item dialog for that row. Its result comes back through
                // updateNormalBillItem.
                itemView.setOnClickListener { editItem(row) }
            }
        }
    }


}
