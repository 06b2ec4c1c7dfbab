/*
 * Shows the rows of one bill in a list, lets the user edit or delete rows and edit the bill
 * itself, and syncs the bill before leaving. initApp sets up the service, dialogs and list right
 * away, but BillManager, bill loading and ads wait for the login callback because they need the
 * current user. Loading flows from BillManager.loadBillHolder to updateUi, then pullData, then the
 * list adapter. Row dialogs report back through updateNormalBillItem and deleteBillItem, which
 * change the bill in BillManager and redraw. Back, home and the back button all sync first and
 * return "save_change" to the caller.
 */
package com.dradalio.posmojo.ui

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.doVibrateShort
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextView
import com.dradalio.libs.DrawableMarker
import com.dradalio.libs.ads.BannerAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.models.BillManager
import com.dradalio.posmojo.statics.CashierMode

import kotlinx.android.synthetic.main.activity_bill_item.*

class BillItemActivity : BaseChildAuthActivity(), BillItemModifyContract.ParentWorker, DialogInputBillContract.ParentWorker {
    private lateinit var mDialogBillItem: DialogBillItem
    private lateinit var dialogInputBillCommander: DialogInputBillCommander
    private lateinit var billItemRecycleViewUtil: BillItemRecycleViewUtil
    private lateinit var billItemCommander: BillItemCommander
    lateinit var mDialogInputBill: DialogInputBill

    // Only assigned in the login callback, so every method that touches it must run after that
    // callback.
    lateinit var mBillManager: BillManager

    lateinit var mBillService: BillService
    lateinit var mBannerAds: BannerAds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill_item)

        initApp()

        // BillManager is built here rather than in onCreate because it needs currentUserRow.
        setOnLoginStateChanged {
            mBillManager = BillManager(this, currentUserRow, appSetting)
            initApp2()
            initAds()
        }
    }

    override fun initApp() {
        /* Start screen data object */
        if (!::mBillService.isInitialized)
            mBillService = BillService(
                businessId = appSetting.businessId,
                branchId = appSetting.branchId
            )

        supportActionBar?.subtitle = getString(R.string.bill_item)

        btn_back.setOnClickListener({
            finishResultOkSync()
        })

        initDialog()

        initRecycleView()
    }

    private fun initApp2() {
        // Long press on the action bar opens the bill edit dialog
        window.findViewById<View>(R.id.action_bar).setOnLongClickListener {
            editBill()
            true
        }
        // The colour strip marks whether the current user is working in another branch's mode.
        v_device_indicator.background = if (appSetting.isOnOtherBranchMode(currentUserRow?.id)) {
            getDrawable(R.color.indicator_officer_device)
        } else {
            getDrawable(R.color.indicator_my_device)
        }

        loadBill()
    }

    private fun initAds() {

        val uid = mFirebaseUser.uid

        /* Banner Ads */
        if (!appSetting.isHideAdsBanner(uid)) {
            mBannerAds = BannerAds(this, adView)
        }

        // mBannerAds is only assigned when the banner is not hidden for this user, so this check
        // skips listeners and loading on hidden days.
        if (::mBannerAds.isInitialized) {
            mBannerAds.setOnAdOpened {
                // Once an ad is opened, hide the banner for the rest of the day
                mBannerAds.removeAds()
                appSetting.hideAdsBannerToday()
            }

            mBannerAds.loadAds()
        }
    }

    fun loadBill() {
        showLoading()
        mBillManager.loadBillHolder {
            hideLoading()
            updateUi()
        }
    }

    override fun onBackPressed() {
        finishResultOkSync()
    }

    private fun finishResultOkSync() {
        // Before the login callback has built BillManager there is nothing to sync, so back does
        // nothing until then.
        if (!::mBillManager.isInitialized) return

        showLoading()

        // The first callback value tells the caller whether anything was saved, passed on as the
        // "save_change" extra.
        mBillManager.syncBill { saveChange, _ ->
            hideLoading()
            val resultIntent = Intent()
            resultIntent.putExtra("save_change", saveChange)
            finishResultOk(resultIntent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finishResultOkSync()
                true
            }

            else -> false
        }
    }

    private fun initDialog() {
        billItemCommander = BillItemCommander(this)
        mDialogBillItem = DialogBillItem(this, appSetting.branchCurrency, billItemCommander)

        dialogInputBillCommander = DialogInputBillCommander(this)
        mDialogInputBill = DialogInputBill(this, dialogInputBillCommander)
    }

    private fun editItem(item: BillItemRow) {
        // The dialog edits a copy, so the listed row stays unchanged until confirmed, and the
        // original is passed as the old value to match against.
        mDialogBillItem.show(item.copy(), {
            updateNormalBillItem(item, it)
        })
    }

    private fun editBill() {
        showLoading()
        // Syncing first means the dialog opens on the latest stored bill row; after a save the
        // whole bill is reloaded and redrawn.
        mBillManager.syncBill { _, _ ->
            hideLoading()
            mBillManager.billHolder?.let {
                mDialogInputBill.show(it.billRow, appSetting) { itBillRow ->

                    mBillManager.saveBill(itBillRow) {
                        loadBill()
                    }

                }
            }
        }
    }


    fun updateUi() {
        // Requires a loaded billHolder, and billColorInt must be set, or these non-null assertions
        // throw.
        title = mBillManager.billHolder!!.billRow.data.customer_name

        if (supportActionBar != null) {
            val mapMarker = DrawableMarker(baseContext)
            supportActionBar?.setLogo(BitmapDrawable(resources, mapMarker.getDrawableCustomerBitmap(
                mBillManager.billHolder!!.billRow.data.billColorInt!!, 40
            )))
        }

        v_amount.text = mBillManager.billHolder!!.billRow.data.money_amount.formatCurrencyWithSuffix(appSetting.branchCurrency)
        // The summary gives the number of row kinds and the total quantity, using 0 when qty is
        // null.
        v_bill_summary.text = "${mBillManager.billHolder!!
            .billItemRows.size} ${getString(R.string.kinds_of_products)}" +
                " (${(mBillManager.billHolder!!.billRow.data.qty ?: 0.0).toForTextView()} ${getString(R.string.pieces)})"

        pullData()
    }

    private fun initRecycleView() {
        billItemRecycleViewUtil = BillItemRecycleViewUtil(baseContext, appSetting.branchCurrency) { billItemRow ->
            editItem(billItemRow)
        }

        // The cashier mode picks a sectioned list for restaurants and a flat list otherwise;
        // pullData must branch on the same mode to feed the matching adapter.
        if (appSetting.branchCashierMode == CashierMode.restaurant) {
            initRecycleViewSection()
        } else {
            initRecycleViewSimple()
        }
    }


    private fun initRecycleViewSimple() {

        recycler_view.setHasFixedSize(true)
        recycler_view.setNestedScrollingEnabled(false)

        recycler_view.layoutManager = LinearLayoutManager(recycler_view.context)

        recycler_view.adapter = billItemRecycleViewUtil.simpleAdapter
    }


    private fun initRecycleViewSection() {

        // set BillItemSectionAdapter
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = billItemRecycleViewUtil.sectionAdapter
    }


    private fun pullData() {
        if (appSetting.branchCashierMode == CashierMode.restaurant) {

            // makeSubRef runs before sections is read, and the adapter is reattached on each
            // refresh.
            mBillManager.billHolder!!.makeSubRef()
            billItemRecycleViewUtil.updateDataSection(mBillManager.billHolder!!.sections)
            recycler_view.adapter = billItemRecycleViewUtil.sectionAdapter

        } else {
            billItemRecycleViewUtil.updateDataSimple(mBillManager.billHolder!!.billItemRows)
        }

    }


    override fun updateNormalBillItem(billItemRowOld: BillItemRow, billItemRowNew: BillItemRow) {
        // The completion callback is left empty, so the screen redraws straight away without
        // waiting for the manager to finish.
        mBillManager.currentBillUpdateItem(billItemRowOld, billItemRowNew) {

        }

        updateUi()

        doVibrateShort()
    }

    override fun deleteBillItem(billItemRow: BillItemRow) {
        // The row is removed through BillManager, then the totals and list are redrawn from its
        // bill holder.
        mBillManager.currentBillDeleteItem(billItemRow)
        updateUi()

        doVibrateShort()
    }
}
