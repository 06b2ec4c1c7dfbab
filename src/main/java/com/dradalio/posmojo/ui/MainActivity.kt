/*
 * Runs the main cashier screen: it hosts the product pad fragment in v_pad, the bill footer, the
 * toolbar and the navigation drawer, and keeps the open bill in a BillManager. onCreate calls
 * initApp, which builds the commanders, the input dialog and the sounds. Each time the login
 * callback reports a signed-in user, initApp2 runs and reads the mustReload flags to decide how
 * much to rebuild: services, pad, BillManager, shift sales and item dialog, or only the cashier
 * views. Most navigation first calls syncBill and only starts the next activity in its callback.
 * onActivityResult sets the mustReload flags from results, and the next initApp2 or updateUi pass
 * acts on them. In restaurant mode the bill is split into sections, chosen with a spinner, saved
 * one by one and printed as order papers through printers loaded from SQLite.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.dradalio.base.BaseAuthActivity
import com.dradalio.base.doVibrateLong
import com.dradalio.base.doVibrateShort
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextView
import com.dradalio.base.toast
import com.dradalio.base.toastCenter
import com.dradalio.libs.DrawableMarker
import com.dradalio.libs.OrderPaper
import com.dradalio.libs.OrderPaperMaker
import com.dradalio.libs.SubscriptionUtil
import com.dradalio.libs.ads.BannerAds
import com.dradalio.libs.ads.InterstitialAds
import com.dradalio.libs.ads.RewardedAds
import com.dradalio.libs.posprinterservice.PrinterAgent
import com.dradalio.libs.posprinterservice.TemplateCommand
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.BranchService
import com.dradalio.posmojo.firebase.DeviceAccessService
import com.dradalio.posmojo.firebase.ProductService
import com.dradalio.posmojo.firebase.ShiftSalesService
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.ProductRow
import com.dradalio.posmojo.firebase.pojo.ShiftSales
import com.dradalio.posmojo.firebase.pojo.ShiftSalesRow
import com.dradalio.posmojo.models.BillManager
import com.dradalio.posmojo.service.PermissionManager
import com.dradalio.posmojo.sqlite.PosPrinterRepository
import com.dradalio.posmojo.sqlite.pojo.PosPrinter
import com.dradalio.posmojo.statics.CashierMode
import com.dradalio.posmojo.statics.RequestCode
import java.util.Date
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

/**
 * Implements the parent-worker contracts of MainCommander, BillItemCommander and
 * DialogInputBillCommander, so those objects call back into this activity for bill edits, UI
 * refreshes and product lookups.
 */
class MainActivity : BaseAuthActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        MainContract.ParentWorker,
        BillItemModifyContract.ParentWorker,
        DialogInputBillContract.ParentWorker {

    /**
     * Log tag built from the runtime class name plus a fixed suffix, so a subclass would log under
     * its own name.
     */
    override fun getTag(): String = "${this::class.java.simpleName} debug"
    /**
     * Set in initApp, so it exists before login; onOptionsItemSelected hands the delete-sweep item
     * to it.
     */
    private lateinit var commander: MainContract.Commander
    private lateinit var dialogInputBillCommander: DialogInputBillCommander
    /**
     * Created only in the full branch of initApp2, which needs appSetting to hold the business and
     * branch ids; findAllVisibleOnPos checks isInitialized before using it.
     */
    lateinit var mProductService: ProductService
    lateinit var mBillService: BillService
    lateinit var mBranchService: BranchService
    /**
     * Assigned in loadCashier, so it stays uninitialized until the first signed-in initApp2;
     * almost every navigation method checks isInitialized first and does nothing without it.
     */
    internal lateinit var mBillManager: BillManager
    lateinit var mDialogInputBill: DialogInputBill
    private lateinit var mDeviceAccessService: DeviceAccessService
    /**
     * Set asynchronously by initShiftSales, and only when shift sales are enabled for the branch;
     * readers must check isInitialized.
     */
    lateinit var shiftSalesRow: ShiftSalesRow

    /**
     * Starts true, so the first signed-in initApp2 does the full setup. It is cleared only there
     * and set again by backToMyBranch and by several activity results.
     */
    private var mustReloadAll: Boolean = true
    /**
     * Read and cleared in updateUi, where it triggers a product list reload followed by a second
     * updateUi pass.
     */
    private var mustReloadProduct: Boolean = false
    /**
     * Cleared only after the pad fragment has reloaded its category list, so it stays true while
     * mProductPadFragment is null.
     */
    private var mustReloadCategory: Boolean = false
    /**
     * Null until initPadPortrait commits it, and reset to null if that setup throws.
     */
    private var mProductPadFragment: ProductPadFragment? = null

    /**
     * Created on the first tap of the num pad menu item and never cleared afterwards, so
     * onBackPressed treats non-null as "the num pad has been used at least once".
     */
    private var mNumPadFragment: NumPadFragment? = null

    private lateinit var mPermissionManager: PermissionManager
    private lateinit var billItemCommander: BillItemCommander

    private lateinit var cashierSound: MediaPlayer
    private lateinit var wrongSound: MediaPlayer
    private lateinit var mDialogBillItem: DialogBillItem

    lateinit var mBannerAds: BannerAds
    lateinit var mRewardedAds: RewardedAds
    lateinit var mInterstitialAds: InterstitialAds


    /**
     * Null until onCreateOptionsMenu runs; checkQuickSale and onBackPressed both allow for that.
     */
    private var optionsMenu: Menu? = null
    private lateinit var navView: NavigationView

    /**
     * Exists only after createSectionSelector has run in restaurant mode; updateSectionList relies
     * on it.
     */
    private lateinit var sectionListAdapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved bundle is not handed to the base class, so the fragment manager restores no
        // fragments after recreation, and the pad is added again by initPadPortrait.
        super.onCreate(null)

        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        navView = findViewById<NavigationView>(R.id.nav_view)

        // Ties the drawer to the toolbar's navigation button; syncState sets the indicator to
        // match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        navView.setNavigationItemSelectedListener(this)

        // Runs before login is known, because the commanders, the input dialog and the footer
        // listeners do not depend on the signed-in user.
        initApp()

        // initApp2 needs the Firebase user and the branch settings, so it runs only when this
        // base-class callback reports a signed-in state.
        setOnLoginStateChanged { isLoggedIn ->
            if (isLoggedIn) {
                initApp2()
            }
        }

        val v = findViewById<View>(R.id.content_main)
        // Hides the category strip while the soft keyboard is open and shows it again when it
        // closes; the safe calls make this a no-op before the pad exists.
        isKeyboardVisible(v) { isOpen ->
            if (isOpen) {
                mProductPadFragment?.hideCategory()
            } else {
                mProductPadFragment?.showCategory()
            }
        }

    }

    /**
     * Builds the state that does not depend on login: the commanders, the permission check, the
     * device-access and branch services, the input-bill dialog, the footer click handlers and the
     * two sound players.
     */
    private fun initApp() {

        commander = MainCommander(this)
        dialogInputBillCommander = DialogInputBillCommander(this)

        // Permissions are requested from the map held in appSetting; the PermissionManager keeps
        // the activity and that map.
        val list = appSetting.permissionsWantedMap
        mPermissionManager = PermissionManager(this, list)
        mPermissionManager.checkAllPermission()

        mDeviceAccessService = DeviceAccessService()
        mBranchService = BranchService()
        mDialogInputBill = DialogInputBill(this, dialogInputBillCommander)

        // Configure toolbar.
        findViewById<Toolbar>(R.id.toolbar).setOnClickListener {
            startBillActivity()
        }
        findViewById<Toolbar>(R.id.toolbar).setOnLongClickListener {
            editBill()
            true
        }


        // Setup Footer Layout
        findViewById<Button>(R.id.btn_check_out).setOnClickListener {
            startCheckOutActivity()
        }
        findViewById<TextView>(R.id.v_bill_summary).setOnClickListener {
            startBillItemActivity()
        }

        // Both players are created once here, played after a checkout result when paySoundOn is
        // set, and released in onDestroy.
        cashierSound = MediaPlayer.create(this, R.raw.cashier)
        wrongSound = MediaPlayer.create(this, R.raw.wrong2)


    }

    /**
     * When mustReloadAll is set, this rebuilds everything bound to the current business and
     * branch. Otherwise it refreshes the cashier views only if a product or category reload is
     * pending. For example, after CategoryActivity returns save_change=true, only
     * mustReloadCategory is set, so loadCashier runs, creates a new BillManager, reloads the bill,
     * and updateUi then reloads the categories. With no flag set, nothing happens.
     */
    fun initApp2() {
        if (mustReloadAll) {
            // The flag is cleared before the work starts, so a second login callback arriving
            // meanwhile does not repeat the full setup.
            mustReloadAll = false

            // Both services capture the ids held in appSetting at this moment; after a branch
            // switch they are rebuilt only because backToMyBranch or the scan result sets
            // mustReloadAll again.
            mProductService = ProductService(appSetting.businessId, appSetting.branchId)
            mBillService = BillService(appSetting.businessId, appSetting.branchId)

            // The pad is created only when the field is null, so on later full reloads the
            // existing fragment is kept and refreshed through updateUi.
            initPadPortrait()
            loadCashier()
            initShiftSales()
            initDialog()
        } else if (mustReloadCategory || mustReloadProduct) {
            loadCashier()
        }
    }

    /**
     * Fetches the signed-in user's shift record when the branch uses shift sales; the lookup is
     * asynchronous and fills shiftSalesRow in its callback.
     */
    private fun initShiftSales() {
        if (appSetting.branchShiftSalesEnable) {
            val shiftSalesService = ShiftSalesService(appSetting.branchId)
            shiftSalesService.findByUserId(mFirebaseUser.uid) {
                if (it != null) {
                    shiftSalesRow = it
                } else {
                    // With no record found, a row with a null id is stored, and isShiftSalesOpened
                    // reads that as "no shift open".
                    shiftSalesRow = ShiftSalesRow(
                            id = null,
                            data = ShiftSales()
                    )
                }
            }
        }
    }

    /**
     * Always true when shift sales are off. When they are on, it needs a fetched row with a
     * non-null id, so it returns false while the lookup is still pending.
     */
    private fun isShiftSalesOpened() = if (appSetting.branchShiftSalesEnable) {
        ::shiftSalesRow.isInitialized && shiftSalesRow.id != null
    } else true

    /**
     * Refreshes the drawer items and header, replaces the BillManager, reloads the bill, and
     * switches the footer between the restaurant and normal layouts.
     */
    private fun loadCashier() {
        updateNavView()
        updateHeaderNavView()
        // A new BillManager is built on each call from the current user row and settings,
        // replacing any earlier one and its bill holder.
        mBillManager = BillManager(this, currentUserRow, appSetting)
        loadBill()

        // Restaurant mode shows the section buttons and wires them, which also starts loading
        // printers; every other mode shows the normal footer with the undo button.
        if (appSetting.branchCashierMode == CashierMode.restaurant) {
            initBistroButton()
            // Setup Footer Layout
            findViewById<LinearLayout>(R.id.btn_wrapper_bistro).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.btn_wrapper_normal).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.btn_wrapper_bistro).visibility = View.GONE
            findViewById<LinearLayout>(R.id.btn_wrapper_normal).visibility = View.VISIBLE
            // Undo deletes the last row of the bill's item list; with no bill holder or an empty
            // list, the chain stops at null and nothing happens.
            findViewById<Button>(R.id.btn_undo).setOnClickListener {
                mBillManager.billHolder?.billItemRows?.lastOrNull()?.let { deleteBillItem(it) }
            }
        }


    }



    /**
     * Subscription data loads asynchronously. After it is ready, CheckSub200Action runs, and ads
     * are set up only when the "sub200" subscription is not active.
     */
    private fun checkSub200() {
        val subscription = SubscriptionUtil(this)
        subscription.initialize {
            CheckSub200Action(subscription, this).invoke()
            if (!subscription.isSubscribed("sub200")) {
                initAds()
            }
        }
    }


    /**
     * Creates each ad object at most once and then, under the same banner condition, wires the
     * banner. Because onResume calls this path every time, the isInitialized guards stop it from
     * creating new ad objects on every return.
     */
    fun initAds() {
        if (appSetting.isShowAdsBanner(mFirebaseUser.uid)) {
            if (!::mBannerAds.isInitialized) {
                mBannerAds = BannerAds(this, findViewById<AdView>(R.id.adView))
            }
            if (!::mRewardedAds.isInitialized) {
                mRewardedAds = RewardedAds(this)
            }
            if (!::mInterstitialAds.isInitialized) {
                mInterstitialAds = InterstitialAds(this)
            }
        }

        if (appSetting.isShowAdsBanner(mFirebaseUser.uid)) {
            if (::mBannerAds.isInitialized) {
                // All three ad objects exist here, because the first block creates them under the
                // same condition. Opening the banner removes it, turns off the other two ad types
                // and records the day in appSetting, so isShowAdsBanner can report false
                // afterwards.
                mBannerAds.setOnAdOpened {
                    mBannerAds.removeAds()
                    mRewardedAds.disabledAds() // ปิดในวันนั้น
                    mInterstitialAds.disabledAds() // ปิดในวันนั้น
                    appSetting.hideAdsBannerToday()
                }
                mBannerAds.loadAds()
            }
        }
    }

    /**
     * Called on every return to the screen, so the subscription check and the num pad menu
     * visibility are refreshed each time.
     */
    override fun onResume() {

        checkSub200()

        checkQuickSale()
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        optionsMenu = menu
        menuInflater.inflate(R.menu.main, menu)
        checkQuickSale()
        return true
    }

    /**
     * Shows the num pad menu item only when the branch enables it; it does nothing until the menu
     * has been created.
     */
    private fun checkQuickSale() {
        optionsMenu?.let { // ชุดเครื่องมือด้านบน
            val item = it.findItem(R.id.menu_num_pad)
            item?.let {
                item.isVisible = appSetting.branchNumPadEnable
            }
        }

    }

    /**
     * Returns true for the two handled items, passes other ids to the base class, and returns
     * false only when the item is null.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            when (it.itemId) {
                R.id.menu_num_pad -> openNumPad(it)
                R.id.menu_delete_sweep -> commander.deleteItemAll()
                else -> return super.onOptionsItemSelected(it)
            }
            return true
        }
        return false
    }


    /**
     * Popping the pad stack here is only tried while mNumPadFragment is not null. Any failure, such as
     * no fragment in v_pad or a missing menu item, falls back to the exit flow.
     */
    override fun onBackPressed() {

        if (mNumPadFragment != null) {
            try {
                // A back-stack entry exists only while the num pad sits on top of the pad area,
                // because openNumPad adds it with addToBackStack.
                if (getFragmentStackCount() > 0) {
                    val item = optionsMenu?.findItem(R.id.menu_num_pad)
                    changeOptionMenuIcon(item!!, R.drawable.calculator)
                    supportFragmentManager.popBackStackImmediate()
                } else {
                    closeDrawerLayoutAndExit()
                }
            } catch (e: Exception) {

                closeDrawerLayoutAndExit()
            }
        } else {
            closeDrawerLayoutAndExit()
        }
    }

    /**
     * Loads the drawable through ContextCompat, so the icon resolves the same way across API
     * levels.
     */
    private fun changeOptionMenuIcon(menuItem: MenuItem, resource: Int) {
        menuItem.icon = ContextCompat.getDrawable(baseContext, resource)
    }

    /**
     * Works as a toggle. If the num pad is on the back stack, it pops it and shows the calculator
     * icon. Otherwise it adds the pad and shows the cart icon, so the icon always points to the
     * screen a tap would open.
     */
    private fun openNumPad(menuItem: MenuItem) {

        if (mNumPadFragment == null) {
            mNumPadFragment = NumPadFragment.newInstance()
        }

        mNumPadFragment?.let {
            if (getFragmentStackCount() > 0) {
                changeOptionMenuIcon(menuItem, R.drawable.calculator)
                supportFragmentManager.popBackStackImmediate()
            } else {
                changeOptionMenuIcon(menuItem, R.drawable.cart)
                // Uses add rather than replace, so the product pad stays in v_pad underneath and
                // keeps its state when the num pad is popped.
                supportFragmentManager.beginTransaction().add(R.id.v_pad, it).addToBackStack(null).commit()
            }
        }
    }

    /**
     * Back first closes an open drawer; only when the drawer is closed does it start the
     * sync-and-confirm exit.
     */
    private fun closeDrawerLayoutAndExit() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            /*
        * ให้ปิด drawer ก่อนถ้ามันเปิด....
        * */
            drawer.closeDrawer(GravityCompat.START)
        } else {
            confirmExitByDialogWithSyncBill()
        }
    }

    /**
     * Fills the drawer header with the user's name and email, the version label, the
     * device-ownership badge and the branch name.
     */
    private fun updateHeaderNavView() {

        // Assumes the navigation view has at least one header view; the double-bang throws if it
        // has none.
        val headerView = navView.getHeaderView(0)!!
        headerView.findViewById<TextView>(R.id.nav_header_officer_name)?.let {
            it.text = currentUserRow?.data?.firebase_display_name ?: ""
        }
        headerView.findViewById<TextView>(R.id.nav_header_officer_email)?.let {
            it.text = currentUserRow?.data?.firebase_email ?: ""
        }
        if (isDebug()) {
            headerView.findViewById<TextView>(R.id.nav_header_app_version)?.let {
                val format = getString(R.string.format_header_version)
                it.text = String.format(format, "1.5.6 debug")
            }
        } else {
            headerView.findViewById<TextView>(R.id.nav_header_app_version)?.let {
                val format = getString(R.string.format_header_version)
                it.text = String.format(format, "1.5.6")
            }
        }


        // The header badge and the colored strip in the main layout both change depending on
        // whether this device is working in another user's branch.
        if (appSetting.isOnOtherBranchMode(currentUserRow?.id)) {
            headerView.findViewById<TextView>(R.id.nav_device_indicator).text = "เครื่องของพนักงาน"
            (headerView.findViewById<TextView>(R.id.nav_device_indicator)).background = getDrawable(R.drawable.nav_header_bg_officer_device)
            (findViewById<View>(R.id.v_device_indicator)).background = getDrawable(R.color.indicator_officer_device)
        } else {
            headerView.findViewById<TextView>(R.id.nav_device_indicator).text = "เครื่องของฉัน"
            (headerView.findViewById<TextView>(R.id.nav_device_indicator)).background = getDrawable(R.drawable.nav_header_bg_my_device)
            (findViewById<View>(R.id.v_device_indicator)).background = getDrawable(R.color.indicator_my_device)
        }


        headerView.findViewById<TextView>(R.id.nav_header_branch).let {
            it.text = appSetting.branchName
        }


    }

    /**
     * Shows the loading indicator until the bill holder is loaded, then refreshes the views and,
     * in restaurant mode, builds the section spinner from the loaded sections.
     */
    fun loadBill() {
        showLoading()
        mBillManager.loadBillHolder {
            hideLoading()
            updateUi()

            if (appSetting.branchCashierMode == CashierMode.restaurant) {
                createSectionSelector()
            }
        }
    }

    /**
     * Syncs the current bill first, so EditBillAction starts from the saved state.
     */
    private fun editBill() {
        showLoading()
        mBillManager.syncBill(EditBillAction(this))
    }

    /**
     * Called through the dialog contract; the bill is synced before FastAddBillAction runs, for
     * the same reason as editBill.
     */
    override fun fastAddBill() {
        showLoading()
        mBillManager.syncBill(FastAddBillAction(this))
    }

    /**
     * Redraws everything derived from the bill holder, and does nothing while it is null. It also
     * consumes the product and category reload flags, and it pushes the current item quantities
     * into the product pad.
     */
    override fun updateUi() {

        mBillManager.billHolder?.let {

            title = it.billRow.data.customer_name // ตั้งชื่อลูกค้า

            // The dining table name appears as the subtitle only in restaurant or bistro mode;
            // every other case clears it.
            if (appSetting.branchCashierMode == CashierMode.restaurant || appSetting.branchCashierMode == CashierMode.bistro) {
                if (it.billRow.data.dining_table_name != null) {
                    findViewById<Toolbar>(R.id.toolbar).subtitle = it.billRow.data.dining_table_name
                } else {
                    findViewById<Toolbar>(R.id.toolbar).subtitle = null
                }
            } else {
                findViewById<Toolbar>(R.id.toolbar).subtitle = null
            }
            // The bill's color is drawn into a bitmap of size 40 as the toolbar logo; billColorInt
            // must be non-null here.
            findViewById<Toolbar>(R.id.toolbar).logo = // ตั้งสีหัวบิล
                    BitmapDrawable(resources, DrawableMarker(baseContext).getDrawableCustomerBitmap(it.billRow.data.billColorInt!!, 40))
            findViewById<TextView>(R.id.v_amount).text = // ตั้งจำนวนเงิน
                    it.billRow.data.money_amount.formatCurrencyWithSuffix(appSetting.branchCurrency)


            // Restaurant mode counts product types across all sections, while other modes count
            // the bill's rows. For example, three rows with total qty 5 show "3 <kinds> (5
            // <pieces>)"; a null qty shows 0.
            if (appSetting.branchCashierMode == CashierMode.restaurant) {
                updateRestaurantButton()

                findViewById<TextView>(R.id.v_bill_summary).text = // ตั้งสรุปรายการ
                        StringBuilder().append(it.getAllSectionProductTypeCount().toForTextView())
                                .append(" ").append(getString(R.string.kinds_of_products)).append(" (")
                                .append((it.billRow.data.qty ?: 0.00).toForTextView()).append(" ")
                                .append(getString(R.string.pieces)).append(")").toString()
            } else {
                findViewById<TextView>(R.id.v_bill_summary).text = // ตั้งสรุปรายการ
                        StringBuilder().append(it.billItemRows.size.toString())
                                .append(" ").append(getString(R.string.kinds_of_products)).append(" (")
                                .append((it.billRow.data.qty ?: 0.00).toForTextView()).append(" ")
                                .append(getString(R.string.pieces)).append(")").toString()
            }



            // When a product reload is pending, the pad reloads its list and calls updateUi again
            // in the callback. On that second pass the flag is already false, so the else branch
            // pushes quantities to the new list. Any pending category reload is done here as well.
            if (mustReloadProduct) {

                mProductPadFragment?.reloadProductList {
                    updateUi()
                }
                mProductPadFragment?.let {

                    it.reloadCategoryList()
                    mustReloadCategory = false
                }
                mustReloadProduct = false
            } else {
                if (appSetting.branchCashierMode == CashierMode.restaurant) {
                    // The section-size guard stops currentSection from being read on a bill holder
                    // that has no sections.
                    if (mBillManager.billHolder!!.sections.size > 0) {
                        updateToProductPad(mBillManager.billHolder!!.currentSection().billItemRows, mBillManager.billHolder!!.currentSection().getState())
                    }
                } else {
                    // Outside restaurant mode, the pad gets the whole bill with the empty section
                    // state.
                    updateToProductPad(it.billItemRows, BillManager.BillSectionState.empty)
                }
            }

            // This second check covers category-only reloads. When the product branch above
            // already reloaded the categories, the flag is false by now.
            if (mustReloadCategory) {
                mProductPadFragment?.let {
                    it.reloadCategoryList()
                    mustReloadCategory = false
                }
            }

        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Accessing the lateinit mBillManager before login throws, and the catch swallows that, so
        // saving state never fails for that reason.
        try {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Syncs the bill before asking to exit, when a BillManager exists; before login, it goes
     * straight to the dialog.
     */
    private fun confirmExitByDialogWithSyncBill() {
        showLoading()
        if (::mBillManager.isInitialized) {
            mBillManager.syncBill { _, _ ->
                hideLoading()
                confirmExitByDialog()
            }
        } else {
            confirmExitByDialog()
        }

    }

    /**
     * Only the confirm button finishes the activity; cancel just closes the dialog.
     */
    private fun confirmExitByDialog() {
        SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("ออกโปรแกรม")
                .setContentText("แน่ใจแล้วใช่ไหม")
                .setConfirmText("ใช่")
                .setCancelText("ไม่")
                .setConfirmClickListener {
                    it.dismiss()
                    finish()
                }
                .show()
    }


    /**
     * Sets drawer item visibility on every loadCashier. Some items are always shown and some
     * always hidden. Others follow the QR-pay, promotion and shift-sales settings and the cashier
     * mode, and branch-management items are hidden while on another branch. The profile, demo,
     * customer, reward and redeem items appear only in debug builds.
     */
    private fun updateNavView() {

        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_pro_version)
                .let {
                    it.isVisible = true
                }
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.group_finance)
                .let {
                    it.isVisible = true
                }
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_expense)
                .let {
                    it.isVisible = true
                }
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_address_book)
                .let {
                    it.isVisible = true
                }

        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_storage_location)
                .let {
                    it.isVisible = false
                }
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_security_code)
                .let {
                    it.isVisible = false
                }

        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_setting_qr_code)
                .let {
                    it.isVisible = appSetting.qrCodePayOn
                }
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_dining_table)
                .let {
                    it.isVisible = appSetting.branchCashierMode == CashierMode.restaurant
                            || appSetting.branchCashierMode == CashierMode.bistro
                }

        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_promotion)
                .let {
                    it.isVisible = appSetting.branchPromotionEnable
                }
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_shift_sales).
                let {
                    it.isVisible = appSetting.branchShiftSalesEnable
                }
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_shift_sales_manager).
                let {
                    it.isVisible = appSetting.branchShiftSalesEnable
                }
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_shift_sales).
                let {
                    it.isVisible = appSetting.branchShiftSalesEnable
                }

        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_group_branch)
                .let {
                    it.isVisible = !isOnOtherBranchMode()
                }

        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_back_to_my_branch)
                .let {
                    it.isVisible = isOnOtherBranchMode()
                }

        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_scan_for_access_branch)
                .let {
                    it.isVisible = !isOnOtherBranchMode()
                }
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_report)
                .let {
                    it.isVisible = !isOnOtherBranchMode()
                }


                findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_profile)
                .let {
                    it.isVisible = isDebug()
                }

        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_demo)
                .let {
                    it.isVisible = isDebug()
                }

        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_customer)
                .let {
                    it.isVisible = isDebug()
                }
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_reward)
                .let {
                    it.isVisible = isDebug()
                }
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_point_redeem)
                .let {
                    it.isVisible = isDebug()
                }




    }

    /**
     * Each id maps to one launcher or action; unknown ids fall through. The drawer is always
     * closed and true is always returned, so every item shows as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_shift_sales -> startShiftSalesActivity()
            R.id.nav_shift_sales_manager -> startShiftSalesManagerActivity()
            R.id.nav_pro_version -> startSubscriptActivity()
            R.id.nav_app_setting -> startSettingActivity()
            R.id.nav_branch -> startBranchActivity()
            R.id.nav_dining_table -> startActivity<DiningTableActivity>()
            R.id.nav_reward -> startActivity<RewardActivity>()
            R.id.nav_point_redeem -> startActivity<PointRedeemActivity>()
            R.id.nav_demo -> startActivity<DemoActivity>()
            R.id.nav_customer -> startActivity<CustomerActivity>()
            R.id.nav_address_book -> startActivity<AddressBookActivity>()
            R.id.nav_item_unit -> startItemUnitActivity()
            R.id.nav_currency -> startActivity<CurrencyActivity>()
            R.id.nav_expense -> startExpenseActivity()
            R.id.nav_storage_location -> startActivity<StorageLocationActivity>()
            R.id.nav_about_this_app -> startAboutThisAppActivityAds()
            R.id.nav_profile -> startActivity<ProfileActivity>()
            R.id.nav_bill_report -> startBillReportActivityWithAds()
            R.id.nav_product -> startProductActivity()
            R.id.nav_promotion -> startPromotionActivity()
            R.id.nav_security_code -> startActivity<SecurityCodeActivity>()
            R.id.nav_access_by_officer_device -> startAccessByOfficerDeviceActivity()
            R.id.nav_business -> startBusinessActivity()
            R.id.nav_category -> startCategoryActivity()
            R.id.nav_report -> startReportActivity()
            R.id.nav_back_to_my_branch -> backToMyBranch()
            R.id.nav_switch_user -> startSwitchUserActivity()
            R.id.nav_switch_user_scan -> startSwitchUserScanActivity()
            R.id.nav_scan_for_access_branch -> startScanForDeviceAccessActivity()
            R.id.nav_logout -> logout()
            R.id.nav_tools -> startToolsActivity()
            R.id.nav_official -> startActivity<BranchUserActivity>()
            R.id.nav_setting_qr_code -> startQrPaySettingActivity()
            R.id.nav_fb_group -> startFacebookGroupActivity()
            R.id.nav_expense_template -> startExpenseTemplateActivity()

        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Same pattern as most launchers below: when no BillManager exists yet, the call does nothing.
     * Otherwise the loading indicator stays up until the bill is synced, and the next activity
     * starts for a result only after that.
     */
    private fun startSubscriptActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, SubscriptionActivity::class.java)
                startActivityForResult(intent, 2026)
            }
        }
    }

    private fun startFacebookGroupActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()

                val facebookID = "000000000000000"
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/${facebookID}")))
                } catch (exception: Exception) {
                    Log.e("Error : ", exception.stackTrace.toString());
                }
            }
        } else {
            val facebookID = "000000000000000"
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/${facebookID}")))
            } catch (exception: Exception) {
                Log.e("Error : ", exception.stackTrace.toString());
            }
        }


    }

    private fun startBranchActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, BranchActivity::class.java)
                startActivityForResult(intent, RequestCode.BRANCH_ACTIVITY)
            }
        }
    }

    /**
     * Request code 9023 is shared with ReportActivity; its result reloads products, with
     * save_change defaulting to true when the extra is missing.
     */
    private fun startExpenseActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, ExpenseActivity::class.java)
                startActivityForResult(intent, 9023)
            }
        }
    }

    private fun startToolsActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, ToolsActivity::class.java)
                startActivityForResult(intent, RequestCode.TOOLS_ACTIVITY)
            }
        }
    }

    /**
     * Public, because the interstitial ad callback in startBillReportActivityWithAds calls it
     * after the ad closes.
     */
    fun startBillReportActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, BillReportActivity::class.java)
                startActivityForResult(intent, RequestCode.BILL_REPORT_ACTIVITY)
            }
        }
    }

    /**
     * Syncs, then shows an interstitial when one was created; the report launcher syncs again
     * before starting the activity.
     */
    private fun startBillReportActivityWithAds() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                if (::mInterstitialAds.isInitialized) {
                    mInterstitialAds.show { startBillReportActivity() }
                } else {
                    startBillReportActivity()
                }
            }
        }
    }

    /**
     * Same flow with a rewarded ad in front of the about screen; without ad objects, it goes
     * straight to the launcher.
     */
    private fun startAboutThisAppActivityAds() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                if (::mRewardedAds.isInitialized) {
                    mRewardedAds.show { startAboutThisAppActivity() }
                } else {
                    startAboutThisAppActivity()
                }
            }
        }
    }

    fun startAboutThisAppActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()

                val intent = Intent(this, AboutThisAppActivity::class.java)
                startActivityForResult(intent, RequestCode.ABOUT_THIS_APP_ACTIVITY)
            }
        }
    }

    private fun startExpenseTemplateActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, ExpenseTemplateActivity::class.java)
                startActivityForResult(intent, RequestCode.EXPENSE_TEMPLATE_ACTIVITY)
            }
        }
    }

    private fun startReportActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, ReportActivity::class.java)
                startActivityForResult(intent, 9023)
            }
        }
    }

    /**
     * Result code 9017 rebuilds the product pad fragment and forces a full reload on the next
     * initApp2.
     */
    private fun startBusinessActivity() {

        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, BusinessActivity::class.java)
                startActivityForResult(intent, 9017)
            }
        }
    }

    private fun startItemUnitActivity() {

        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, ItemUnitActivity::class.java)
                startActivityForResult(intent, RequestCode.ITEM_UNIT_ACTIVITY)
            }
        }
    }

    /**
     * Opened by tapping the bill summary; a BILL_ITEM_ACTIVITY result with save_change=true forces
     * a full reload.
     */
    private fun startBillItemActivity() {

        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, BillItemActivity::class.java)
                startActivityForResult(intent, RequestCode.BILL_ITEM_ACTIVITY)
            }
        }
    }

    /**
     * Picks the scanner activity from the setting, and useSwitch inverts the choice. With
     * barcodeScannerMethod "scanner", useSwitch=false opens the Hw activity and true opens the
     * other one; any other setting gives the reverse mapping. The chosen launcher syncs the bill a
     * second time.
     */
    fun startCashierScanBarcodeActivity(useSwitch: Boolean) {
        if (::mBillManager.isInitialized) {

            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                if (appSetting.barcodeScannerMethod == "scanner") {
                    if (useSwitch) {
                        startCashierScanBarcodeActivity()
                    } else {
                        startCashierHwScanBarcodeActivity()
                    }
                } else {
                    if (useSwitch) {
                        startCashierHwScanBarcodeActivity()
                    } else {
                        startCashierScanBarcodeActivity()
                    }
                }
            }
        }
    }

    private fun startCashierScanBarcodeActivity() {
        if (::mBillManager.isInitialized) {

            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, CashierScanBarcodeActivity::class.java)
                startActivityForResult(intent, RequestCode.CASHIER_SCAN_BARCODE_ACTIVITY)
            }
        }
    }

    private fun startCashierHwScanBarcodeActivity() {
        if (::mBillManager.isInitialized) {

            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, CashierHwScanBarcodeActivity::class.java)
                startActivityForResult(intent, RequestCode.CASHIER_HW_SCAN_BARCODE_ACTIVITY)
            }
        }
    }

    /**
     * Gates checkout in order. First, an open shift is required when shift sales are on. Next, a
     * BillManager must exist. Last, the bill quantity must be above zero; a null qty counts as
     * 0.0, so the user gets a long vibration and a toast. Only then is the wholesale flag set, the
     * bill synced and checkout started.
     */
    fun startCheckOutActivity() {
        if (appSetting.branchShiftSalesEnable && !isShiftSalesOpened()) {
            doVibrateLong()
            startShiftSalesOpenActivity()
        } else if (::mBillManager.isInitialized) {
            if (mBillManager.billHolder?.billRow?.data?.qty ?: 0.0 > 0.0) {
                showLoading()
                if (appSetting.branchCashierMode == CashierMode.restaurant) {
                    // Restaurant bills are always checked out without wholesale; other modes
                    // follow the branch setting.
                    mBillManager.billHolder!!.changeWholesale(false)
                } else {
                    mBillManager.billHolder!!.changeWholesale(appSetting.branchWholesaleEnable)
                }
                mBillManager.syncBill { _, _ ->
                    hideLoading()
                    val intent = Intent(this, CheckoutActivity::class.java)
                    startActivityForResult(intent, RequestCode.CHECKOUT_ACTIVITY)
                }
            } else {
                doVibrateLong()
                toast("ยังไม่มียอดซื้อ", 16)
            }
        }

    }

    /**
     * Asks before opening a shift. On confirm, it needs both the BillManager and a fetched shift
     * row, which is passed to ShiftSalesOpenActivity as the "object_row" extra; when either is
     * missing, confirm only dismisses the dialog.
     */
    private fun startShiftSalesOpenActivity() {
        SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("จำเป็นต้องเปิดกะ")
                .setContentText("คุณต้องการเปิดกะตอนนี้เลยใช่ไหม")
                .setConfirmText("ใช่")
                .setCancelText("ไม่")
                .setConfirmClickListener {
                    it.dismiss()
                    if (::mBillManager.isInitialized && ::shiftSalesRow.isInitialized) {
                        showLoading()
                        val intent = Intent(this, ShiftSalesOpenActivity::class.java)
                        intent.putExtra("object_row", shiftSalesRow)
                        startActivityForResult(intent, RequestCode.SHIFT_SALES_OPEN_ACTIVITY)
                    }
                }
                .show()
    }

    private fun startQrPaySettingActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, QrPayConfigActivity::class.java)
                startActivityForResult(intent, RequestCode.QR_PAY_SETTING_ACTIVITY)
            }
        }
    }

    private fun startSettingActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, SettingsActivity::class.java)
                startActivityForResult(intent, 9017)
            }
        }
    }

    /**
     * Unlike the other launchers, the sync callback is a MainActivitySwitchUserActivityHandler,
     * which receives this activity and takes over after the sync.
     */
    private fun startSwitchUserActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill(MainActivitySwitchUserActivityHandler(this))
        }
    }

    private fun startBillActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, BillActivity::class.java)
                startActivityForResult(intent, RequestCode.BILL_ACTIVITY)
            }
        }
    }

    private fun startProductActivity() {

        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, ProductActivity::class.java)
                startActivityForResult(intent, RequestCode.PRODUCT_ACTIVITY)
            }
        }
    }

    private fun startPromotionActivity() {

        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, PromotionActivity::class.java)
                startActivityForResult(intent, RequestCode.PROMOTION_ACTIVITY)
            }
        }
    }

    private fun startSwitchUserScanActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, SwitchUserScanActivity::class.java)
                startActivityForResult(intent, RequestCode.SWITCH_USER_SCAN_ACTIVITY)
            }
        }
    }

    private fun startAccessByOfficerDeviceActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, DeviceAccessByOfficerActivity::class.java)
                startActivityForResult(intent, RequestCode.ACCESS_BY_OFFICER_DEVICE_ACTIVITY)
            }
        }
    }

    /**
     * The 9040 result re-fetches the shift record, so the open-shift check sees changes made in
     * the manager.
     */
    private fun startShiftSalesManagerActivity() {

        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, ShiftSalesManagerActivity::class.java)
                startActivityForResult(intent, 9040)
            }
        }
    }

    private fun startShiftSalesActivity() {

        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, ShiftSalesActivity::class.java)
                startActivityForResult(intent, RequestCode.SHIFT_SALES_ACTIVITY)
            }
        }
    }

    private fun startScanForDeviceAccessActivity() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, DeviceAccessScanActivity::class.java)
                startActivityForResult(intent, RequestCode.SCAN_FOR_DEVICE_ACCESS_ACTIVITY)
            }
        }
    }

    private fun startCategoryActivity() {

        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                val intent = Intent(this, CategoryActivity::class.java)
                startActivityForResult(intent, RequestCode.CATEGORY_ACTIVITY)
            }
        }
    }

    /**
     * Returns the device to the signed-in user's own branch. It clears the device-access id, makes
     * the user the owner, and, after the auth manager has updated the business and branch, sets
     * all three reload flags so initApp2 rebuilds services, bill and pad lists for the new ids.
     */
    fun backToMyBranch() {
        showLoading()
        appSetting.deviceAccessId = ""
        appSetting.userIdOwner = mFirebaseUser.uid

        mAuthManager.updateBusinessBranchByDeviceAccess {
            mustReloadAll = true
            mustReloadProduct = true
            mustReloadCategory = true
            initApp2() // re-init instance
        }
    }

    /**
     * Most branches only set the reload flags, which the next initApp2 or updateUi pass acts on.
     * Checkout and device-access results also show a dialog. Unmatched codes go to the input-bill
     * commander first and reach the base class only when it does not claim them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCode.CASHIER_HW_SCAN_BARCODE_ACTIVITY,
            RequestCode.CASHIER_SCAN_BARCODE_ACTIVITY -> {
                // Any OK result from either scanner forces a full reload, because the scanned
                // items were added outside this screen.
                if (resultCode == Activity.RESULT_OK) mustReloadAll = true
            }
            RequestCode.BILL_ACTIVITY,
            RequestCode.BILL_ITEM_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.let {
                        // This is assigned rather than ORed, so a result without save_change=true
                        // clears a full reload that was already pending.
                        mustReloadAll = it.getBooleanExtra("save_change", false)
                    }
                }
            }
            RequestCode.CATEGORY_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.let {
                        mustReloadCategory = it.getBooleanExtra("save_change", false)
                    }
                }
            }
            // After a successful checkout the product list is reloaded, which also refreshes stock
            // counts. When a message is returned, a success or warning dialog shows it and, if pay
            // sounds are on, the matching sound plays.
            RequestCode.CHECKOUT_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK) {
                    mustReloadProduct = true

                    val message = data?.getStringExtra("result_message")
                    val success = data?.getBooleanExtra("result_pay", false) ?: false
                    message?.let {
                        val dialog = if (success) {
                            SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText(getString(R.string.awesome))
                                    .setContentText(it)

                        } else {
                            SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(getString(R.string.oops))
                                    .setContentText(it)
                        }
                        dialog.show()
                        if(appSetting.paySoundOn) {
                            if(success) {
                                cashierSound.start()
                            } else {
                                wrongSound.start()
                            }
                        }

                        // The Handler is bound to the main thread's looper, so the dialog is
                        // dismissed there after 5000 ms, even if the user has already closed it.
                        Handler().postDelayed({ dialog.dismiss() }, 5000)

                    }
                }
            }
            // Unlike the other save_change reads, this one defaults to true, so an OK result
            // without the extra still reloads products.
            9023,
            9014 -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.let {
                        mustReloadProduct = it.getBooleanExtra("save_change", true)
                    }
                }
            }
            // Switching to another branch's access invalidates services, bill and pad lists, so
            // all three flags are set before the outcome dialog.
            RequestCode.SCAN_FOR_DEVICE_ACCESS_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK) {
                    mustReloadAll = true
                    mustReloadProduct = true
                    mustReloadCategory = true
                    val message = data?.getStringExtra("result_message")
                    val success = data?.getBooleanExtra("success", false) ?: false
                    message?.let {
                        val dialog = if (success) {
                            SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText(getString(R.string.awesome))
                                    .setContentText(message)


                        } else {
                            SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(getString(R.string.oops))
                                    .setContentText(message)
                        }
                        dialog.show()
                        Handler().postDelayed({ dialog.dismiss() }, 5000)
                    }

                }
            }
            // Runs for any result code, including cancel, so the shift record is refreshed and the
            // loading indicator is always hidden.
            9040,
            9043 -> {
                initShiftSales()
                hideLoading()
            }
            9039,
            9017 -> {
                // The existing pad fragment is rebuilt in place and the next initApp2 does a full
                // reload.
                mProductPadFragment?.rebuildFragment()
                mustReloadAll = true
            }

            RequestCode.SWITCH_USER_SCAN_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The code is split on underscores and needs "da" as its first part. For
                    // "da_abc", abc is stamped as the scan time for this user; with more
                    // underscores, only the last part is used.
                    data.getStringExtra("code")?.let {
                        // code format: da_<deviceAccessId>
                        val codes = it.split("_")
                        if (codes.first() == "da") {
                            val deviceAccessUid = codes.last()
                            mDeviceAccessService.stampScanTime(
                                    deviceAccessId = deviceAccessUid,
                                    userId = mFirebaseUser.uid,
                                    stampTime = Date()
                            )
                        }
                    }
                }
            }
            else -> {
                // The commander returns true when it has handled the request code for the
                // input-bill dialog.
                if (dialogInputBillCommander.onActivityResult(requestCode, resultCode, data, mDialogInputBill)) {
                    // ถูกจัดการแล้วก็จบ
                } else {
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
        }


    }


    /**
     * Called by the commanders to block checkout while work is in progress; it affects only the
     * normal-mode checkout button.
     */
    override fun lockCheckoutButton(lock: Boolean) {
        findViewById<Button>(R.id.btn_check_out).isEnabled = !lock
    }

    override fun onDestroy() {
        // The guards cover a destroy that happens before initApp has created the players.
        if (::cashierSound.isInitialized) cashierSound.release()
        if (::wrongSound.isInitialized) wrongSound.release()
        super.onDestroy()
    }


    /**
     * The product pad is created once and replaces whatever v_pad holds. On an exception the field
     * is cleared so a later setup can create it again.
     */
    private fun initPadPortrait() {
        try {
            if (mProductPadFragment == null) {
                mProductPadFragment = ProductPadFragment.newInstance(appSetting)
                val prepareProductPadFragment = mProductPadFragment

                prepareProductPadFragment?.let {
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.v_pad, it)
                            .commit()
                }
            }
        } catch (e: Exception) {
            mProductPadFragment = null

        }
    }

    /**
     * Counts back-stack entries in the fragment manager that owns the fragment in v_pad. The
     * double-bang throws when v_pad holds no fragment; onBackPressed catches that and falls back
     * to exiting.
     */
    private fun getFragmentStackCount(): Int {
        return supportFragmentManager
                .findFragmentById(R.id.v_pad)!!
                .parentFragmentManager
                .backStackEntryCount
    }


    /**
     * Before login creates the product service, the callback gets an empty list instead of
     * failing.
     */
    override fun findAllVisibleOnPos(function: (ArrayList<ProductRow>) -> Unit) {
        // ถ้าตอนนี้ยังโหลดไม่เสร็จ จะทำให้แอพ error
        if (::mProductService.isInitialized) {
            mProductService.findAllVisibleOnPos(function)
        } else {
            function(arrayListOf())
        }

    }

    // ของ bistro -------------------------------------------------------

    private fun saveSubBill() {
        showLoading()
        if (this.appSetting.branchCashierMode == CashierMode.restaurant) {
            mBillManager.saveSectionBill { it, message ->
                toast(message, 16)
                if (!it) {
                    loadBill()

                } else {

                    updateSectionList()


                    hideLoading()
                    updateUi()
                }

            }

        } else {
            showLoading()
            mBillManager.syncBill { _, _ ->
                hideLoading()
                updateUi()
            }
            doVibrateShort()
        }




    }


    /**
     * Built in the full branch of initApp2, because the dialog needs the branch currency from
     * appSetting.
     */
    private fun initDialog() {
        billItemCommander = BillItemCommander(this)
        mDialogBillItem = DialogBillItem(
                context = this,
                currency = this.appSetting.branchCurrency,
                billItemCommander = billItemCommander
        )
    }

    /**
     * The dialog edits a copy, so cancelling leaves the original row untouched; only the submitted
     * row is added, and then the caller's callback runs.
     */
    override fun showAddItemDialog(item: BillItemRow, function: () -> Unit) {
        mDialogBillItem.show(
                item = item.copy(), // clone object
                doOnSubmit = {
                    addBillItem(it)
                    function()
                }
        )
    }

    /**
     * Restaurant mode adds to the current section; other modes add to the bill itself.
     */
    override fun addBillItem(billItemRow: BillItemRow) {
        if (this.appSetting.branchCashierMode == CashierMode.restaurant) {
            addSectionBillItem(billItemRow)
        } else {
            addNormalBillItem(billItemRow)
        }
    }

    /**
     * The row is added through the bill manager without a sync; it reaches the server on the next
     * syncBill, which most navigation triggers.
     */
    private fun addNormalBillItem(billItemRow: BillItemRow) {

        mBillManager.currentAddItem(billItemRow)
        updateUi()
        doVibrateShort()


    }

    /**
     * Adding to a section changes that section's state, which updateRestaurantButton reads to
     * enable saving.
     */
    private fun addSectionBillItem(billItemRow: BillItemRow) {
        mBillManager.billHolder!!.currentSection().addItem(billItemRow)
        updateUi()
        doVibrateShort()
    }

    /**
     * Delegates to the bill holder, which calls back with whether stock covers the quantity; it
     * needs a loaded bill holder.
     */
    override fun isEnoughQty(productId: String, stockCount: Double?, cutCount: Double, function: (Boolean) -> Unit) {
        mBillManager.billHolder!!.isEnoughQty(productId, stockCount, cutCount, function)
    }

    /**
     * A new dialog is built for each edit. The untouched original row is passed on as the old row,
     * so the bill can find the row it replaces.
     */
    override fun showEditItemDialog(item: BillItemRow, function: () -> Unit) {
        mDialogBillItem = DialogBillItem(
                context = this,
                currency = this.appSetting.branchCurrency,
                billItemCommander = billItemCommander
        )
        mDialogBillItem.show(
                item = item.copy(), // clone object
                doOnSubmit = {
                    updateBillItem(item, it)
                    function()
                })
    }

    /**
     * Compares the product's stock count from the pad with the new quantity. For example, stock 3
     * and new qty 5 gives a long vibration and a centered toast with no update. A null new qty
     * counts as 0, so it always passes.
     */
    override fun updateBillItem(billItemRowOld: BillItemRow, billItemRowNew: BillItemRow) {

        val qty = this.mProductPadFragment!!.productStockCount(billItemRowOld.data.product_id!!)

        if (qty >= billItemRowNew.data.qty ?: 0.0) {
            if (this.appSetting.branchCashierMode == CashierMode.restaurant) {
                updateSectionBillItem(billItemRowOld, billItemRowNew)
            } else {
                updateNormalBillItem(billItemRowOld, billItemRowNew)
            }
        } else {
            doVibrateLong()
            toastCenter("จำนวนสินค้าไม่เพียงพอ")
        }
    }

    /**
     * Unlike adding, an update goes through the bill manager asynchronously, and the views refresh
     * in its callback.
     */
    override fun updateNormalBillItem(billItemRowOld: BillItemRow, billItemRowNew: BillItemRow) {
        doVibrateShort()
        showLoading()

        mBillManager.currentBillUpdateItem(billItemRowOld, billItemRowNew) {
            hideLoading()
            updateUi()
        }
    }

    /**
     * Updates only the section in memory; it is persisted when the section is saved.
     */
    override fun updateSectionBillItem(billItemRowOld: BillItemRow, billItemRowNew: BillItemRow) {
        mBillManager.billHolder!!.currentSection().updateItem(billItemRowOld, billItemRowNew)
        updateUi()
    }

    override fun deleteBillItem(billItemRow: BillItemRow) {
        if (this.appSetting.branchCashierMode == CashierMode.restaurant) {
            deleteSectionBillItem(billItemRow)
        } else {
            deleteNormalBillItem(billItemRow)
        }
    }

    /**
     * A row without an id was never stored, so removing it locally is enough; a stored row needs a
     * sync before the views refresh.
     */
    private fun deleteNormalBillItem(billItemRow: BillItemRow) {
        showLoading()
        mBillManager.currentBillDeleteItem(billItemRow)
        doVibrateShort()
        if (billItemRow.id == null) {
            hideLoading()
            updateUi()
        } else {
            mBillManager.syncBill { _, _ ->
                hideLoading()
                updateUi()
            }
        }
    }

    private fun deleteSectionBillItem(billItemRow: BillItemRow) {
        mBillManager.billHolder!!.currentSection().deleteItem(billItemRow)
        updateUi()
    }

    /**
     * Clears every row through the bill manager. In restaurant mode the spinner labels are rebuilt
     * afterwards, because the section count may have changed.
     */
    override fun deleteItemAll() {
        if (::mBillManager.isInitialized) {
            showLoading()
            mBillManager.clearBillItem {
                if (this.appSetting.branchCashierMode == CashierMode.restaurant) {
                    updateSectionList()
                }
                hideLoading()
                updateUi()
            }
        }
    }

    /**
     * Pushes the quantities in the bill so the pad can mark selected products; the section state
     * goes along with them.
     */
    private fun updateToProductPad(billItems: ArrayList<BillItemRow>, billSectionState: BillManager.BillSectionState) {
        mProductPadFragment?.updateProductQty(billItems, billSectionState)
    }

    /**
     * Labels are numbered from one. With three sections they read "… 1/3", "… 2/3", "… 3/3"; a
     * single section gets just "… 1".
     */
    private fun makeSectionList(): ArrayList<String> {
        val arrayList = arrayListOf<String>()
        val sectionSize = mBillManager.billHolder!!.sections.size
        for (i in 0 until sectionSize) {
            val section = mBillManager.billHolder!!.sections[i]
            if (sectionSize > 1) {
                arrayList.add("ออร์เดอร์  ${i + 1}/$sectionSize")
            } else {
                arrayList.add("ออร์เดอร์  ${i + 1}")
            }
        }
        return arrayList
    }

    /**
     * The adapter starts empty and the listener is attached before the labels are added.
     * setSelection(0) then matches the usual current index 0, so onSectionChange returns early.
     * Any exception thrown while switching is swallowed.
     */
    private fun createSectionSelector() {

        val items = arrayListOf<String>()
        sectionListAdapter = ArrayAdapter<String>(baseContext, android.R.layout.simple_dropdown_item_1line, items)

        sectionListAdapter.setDropDownViewResource(R.layout.dropdown_item_1line_big)

        findViewById<Spinner>(R.id.spn_section_selector).adapter = sectionListAdapter

        findViewById<Spinner>(R.id.spn_section_selector).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                try {
                    onSectionChange(position)
                } catch (e: Exception) {
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        sectionListAdapter.addAll(makeSectionList())
        findViewById<Spinner>(R.id.spn_section_selector).setSelection(0)
    }

    /**
     * Switching from a section with unsaved changes asks first. Confirm saves, then switches in
     * the save callback even when saving failed; cancel switches without saving. Sections with no
     * pending changes switch at once.
     */
    fun onSectionChange(onChangeItemInx: Int) {
        // ป้องกันการเลือกซ้ำ
        if (mBillManager.billHolder!!.currentSectionInx == onChangeItemInx) return

        // ค้างบิล แบบเข้าบิลใหม่ แล้วยังไม่ save
        if (mBillManager.billHolder!!.currentSection().getState() == BillManager.BillSectionState.changed
                || mBillManager.billHolder!!.currentSection().getState() == BillManager.BillSectionState.changed_first) {

            SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("คำเตือน")
                    .setContentText("ยังไม่ได้บันทึกออร์เดอร์ คุณต้องการบันทึกไหม")
                    .setConfirmText("ใช่")
                    .setCancelText("ไม่")
                    .setConfirmClickListener {
                        it.dismiss()
                        if (::mBillManager.isInitialized) {
                            showLoading()
                            // save
                            mBillManager.saveSectionBill { _, message ->
                                toast(message, 16)

                                mBillManager.billHolder!!.selectSection(onChangeItemInx)
                                hideLoading()
                                updateUi()
                            }

                        }
                    }
                    .setCancelClickListener {
                        it.dismiss()

                        mBillManager.billHolder!!.selectSection(onChangeItemInx)
                        updateUi()
                    }
                    .show()
        } else {
            mBillManager.billHolder!!.selectSection(onChangeItemInx)
            updateUi()
        }
    }

    /**
     * Offers to save a changed section before checkout. Either answer then goes through the normal
     * startCheckOutActivity gate, including the shift and zero-quantity checks.
     */
    private fun startCheckOutActivityBistro() {
        // ค้างบิล แบบเข้าบิลใหม่ แล้วยังไม่ save
        if (mBillManager.billHolder!!.currentSection().getState() == BillManager.BillSectionState.changed
                || mBillManager.billHolder!!.currentSection().getState() == BillManager.BillSectionState.changed_first) {
            SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("คำเตือน")
                    .setContentText("ยังไม่ได้บันทึกออร์เดอร์ คุณต้องการบันทึกก่อนการคิดเงินหรือไม่")
                    .setConfirmText("ใช่")
                    .setCancelText("ไม่")
                    .setConfirmClickListener {
                        it.dismiss()
                        if (::mBillManager.isInitialized) {
                            showLoading()
                            // save
                            mBillManager.saveSectionBill { _, _ ->
                                hideLoading()
                                this.startCheckOutActivity()

                            }
                        }
                    }
                    .setCancelClickListener {
                        it.dismiss()
                        this.startCheckOutActivity()
                    }
                    .show()
        } else {
            this.startCheckOutActivity()
        }
    }

    /**
     * updateSectionList returns the new count, so count minus one selects the last, newly added
     * section. For example, two sections become three and index 2 is selected, which goes through
     * onSectionChange.
     */
    private fun addSectionBill() {
        mBillManager.addSectionBill {
            val selectedIndex = updateSectionList()
            findViewById<Spinner>(R.id.spn_section_selector).setSelection(selectedIndex - 1)
            updateUi()
            toast("เพิ่มออเดอร์", 16)
        }
    }

    /**
     * Refills the shared adapter in place, so the spinner keeps the same adapter object; the label
     * count is returned for the caller's selection.
     */
    private fun updateSectionList(): Int {
        val items = makeSectionList()
        sectionListAdapter.clear()
        sectionListAdapter.addAll(items)
        return items.size
    }

    private fun selectSection() {
        toast("select Section", 16)
    }

    /**
     * Print needs a saved section, and save needs pending changes. Adding a section is blocked
     * while the last one is empty or holds only unsaved first changes, so each new section must
     * get saved items before another is added.
     */
    private fun updateRestaurantButton() {
        // enable on state saved
        findViewById<Button>(R.id.btn_print_sub_bill).isEnabled = mBillManager.billHolder!!.currentSection().getState() == BillManager.BillSectionState.saved
        // enable if current state changed_first or changed
        findViewById<Button>(R.id.btn_save_sub_bill).isEnabled = mBillManager.billHolder!!.currentSection().getState() == BillManager.BillSectionState.changed_first ||
                mBillManager.billHolder!!.currentSection().getState() == BillManager.BillSectionState.changed
        // not enabled if last section is empty or changed_first
        findViewById<Button>(R.id.btn_add_sub_bill).isEnabled = mBillManager.billHolder!!.sections.last().getState() != BillManager.BillSectionState.empty &&
                mBillManager.billHolder!!.sections.last().getState() != BillManager.BillSectionState.changed_first

    }

    /**
     * Wires the restaurant footer. A long press on add does the same as a tap, and a long press on
     * print prints every section. Printers are loaded here, so printing is available only in
     * restaurant mode.
     */
    private fun initBistroButton() {

        // Setup Footer Layout
        findViewById<Button>(R.id.btn_check_out_bistro).setOnClickListener {
            startCheckOutActivityBistro()
        }
        // Onclick
        findViewById<Button>(R.id.btn_save_sub_bill).setOnClickListener {
            saveSubBill()
        }
        findViewById<Button>(R.id.btn_add_sub_bill).setOnClickListener {
            addSectionBill()
        }
        findViewById<Button>(R.id.btn_add_sub_bill).setOnLongClickListener {
            addSectionBill()
            true
        }
        findViewById<Button>(R.id.btn_print_sub_bill).setOnClickListener {
            printSectionBill()
        }
        findViewById<Button>(R.id.btn_print_sub_bill).setOnLongClickListener {
            printAllSectionBill()
            true
        }

        // Init Printer
        initPrinter()


    }

    /**
     * Prints only the current section, numbered by the bill holder's current section number.
     */
    private fun printSectionBill() {

        val order = getOrderPaper(
                sectionNumber = mBillManager.billHolder!!.getCurrentSectionNumber(),
                billItemRows = mBillManager.billHolder!!.currentSection().billItemRows
        )

        doPrintOrderPaper(arrayListOf(order)) { }

    }

    /**
     * Builds one order paper per section in list order, numbered from one, and sends them as a
     * single batch.
     */
    private fun printAllSectionBill() {
        toast("Print All", 16)

        val orders = arrayListOf<OrderPaper>()

        for (i in 0 until mBillManager.billHolder!!.sections.size) {
            orders.add(
                    getOrderPaper(
                            sectionNumber = i + 1,
                            billItemRows = mBillManager.billHolder!!.sections[i].billItemRows
                    )
            )
        }

        doPrintOrderPaper(orders) { }
    }

    /**
     * Does nothing when no printer agents exist, which also covers a print requested before
     * initPrinter's background load finishes. Otherwise PrintOrderPaperAction runs on a background
     * thread through anko's doAsync.
     */
    private fun doPrintOrderPaper(orderPapers: ArrayList<OrderPaper>, function: () -> Unit) {
        if (printerAgents.size > 0) {
            showLoading()
            doAsync(task = PrintOrderPaperAction(this, orderPapers, function))
        }
    }

    /**
     * Null bill fields become empty strings. The creator's name is printed only when the branch
     * enables the officer name on bills.
     */
    private fun getOrderPaper(sectionNumber: Int, billItemRows: ArrayList<BillItemRow>): OrderPaper {

        val bill = mBillManager.billHolder!!.billRow
        val officerName = if (!appSetting.branchBillOfficerNameEnable) "" else bill.data.user_name_creator
                ?: ""

        return OrderPaperMaker.makeIt( // create OrderPaper
                branchName = appSetting.branchName,
                billNo = bill.data.bill_no ?: "",
                diningTableId = bill.data.dining_table_id ?: "",
                diningTableName = bill.data.dining_table_name ?: "",
                cashierOfficer = officerName,
                customerName = bill.data.customer_name ?: "",
                sectionNumber = sectionNumber,
                billItemRows = billItemRows
        )
    }

    // :::::::::::::::::::::::
    // ::: Printer Service :::
    // :::::::::::::::::::::::

    var printerAgents: ArrayList<PrinterAgent> = arrayListOf()
    /**
     * Holds one template per printer agent, built in the same order from the same agent list.
     */
    var templateCommands = arrayListOf<TemplateCommand>()
    var printers: ArrayList<PosPrinter> = arrayListOf()

    /**
     * Both lists are emptied first, then replaced as whole new lists on a background thread from
     * the active printers in SQLite, so a reader sees either the empty lists or the complete new
     * ones.
     */
    private fun initPrinter() {
        val repo = PosPrinterRepository(this)
        templateCommands = arrayListOf()
        printerAgents = arrayListOf()
        doAsync {
            val savedPrinters = repo.findAllActivePrinter()
            printerAgents = ArrayList(savedPrinters.map { PrinterAgent(baseContext, it) })
            templateCommands = ArrayList(printerAgents.map { TemplateCommand(baseContext, appSetting.fontSizePrinting, it) })
        }
    }

}
