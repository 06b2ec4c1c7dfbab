/*
 * Runs the checkout screen for one bill. Once the login callback supplies a user, it builds the
 * bill manager and shows the main checkout fragment. When the branch enables promotions it loads
 * the active promotions first, then the bill, and applies the single best promotion discount. Each
 * payment action syncs the bill, recomputes the promotion and pushes a cash or QR payment fragment
 * onto the back stack; menu actions are forwarded to whichever of those fragments is on top.
 * Printers are connected on resume and released on pause and destroy, and printing, drawer kicks
 * and image sharing run as background tasks that get a completion callback. Submitting a payment
 * checks the bill out through the bill manager, and the activity finishes with a result intent.
 */
package com.dradalio.posmojo.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat

import com.google.android.gms.ads.AdView
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.doVibrateShort
import com.dradalio.base.toast
import com.dradalio.libs.DrawableMarker
import com.dradalio.libs.OrderPaper
import com.dradalio.libs.OrderPaperMaker
import com.dradalio.libs.Receipt
import com.dradalio.libs.ReceiptMaker
import com.dradalio.libs.ads.BannerAds
import com.dradalio.libs.ads.InterstitialAds
import com.dradalio.libs.ads.RewardedAds
import com.dradalio.libs.posprinterservice.PrinterAgent
import com.dradalio.libs.posprinterservice.TemplateCommand
import com.dradalio.libs.posprinterservice.templates.ReceiptBitmap
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.BranchService
import com.dradalio.posmojo.firebase.LugentPayConfigService
import com.dradalio.posmojo.firebase.PromotionService
import com.dradalio.posmojo.firebase.PromptPayConfigService
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.BillRow
import com.dradalio.posmojo.firebase.pojo.LugentPayConfigRow
import com.dradalio.posmojo.firebase.pojo.PromotionRow
import com.dradalio.posmojo.firebase.pojo.PromptPayConfigRow
import com.dradalio.posmojo.models.BillManager
import com.dradalio.posmojo.models.BillSubmitParams
import com.dradalio.posmojo.models.PromotionDiscount
import com.dradalio.posmojo.sqlite.PosPrinterRepository
import com.dradalio.posmojo.sqlite.pojo.PosPrinter
import com.dradalio.posmojo.statics.PaymentMethod
import com.dradalio.posmojo.statics.QrPayType
import com.dradalio.posmojo.statics.RequestCode

import java.util.Date

import org.jetbrains.anko.doAsync

/**
 * Implements three parent-worker contracts so the checkout fragment, the bill-item editor and the
 * bill-input dialog can call back into this activity. Those pieces receive it through commander
 * objects built with `this`.
 */
class CheckoutActivity : BaseChildAuthActivity(),
        CheckOutContract.ParentWorker,
        BillItemModifyContract.ParentWorker,
        DialogInputBillContract.ParentWorker
{
    // Speech engine created in initApp and shut down in onDestroy. actionVoice queues phrases on
    // it.
    lateinit var tts: TextToSpeech
    var isStart: Boolean = false

    //service
    private lateinit var mBranchService: BranchService
    lateinit var mPromotionService: PromotionService
    private lateinit var mBillService: BillService
    // Created only once, inside the login-state callback. Many entry points check isInitialized
    // first because menu taps and callbacks can arrive before login has finished.
    lateinit var mBillManager: BillManager

    // dialog FragmentManager
    lateinit var mDialogInputBill: DialogInputBill
    // Main fragment placed in R.id.container. Payment fragments are added above it on the back
    // stack.
    lateinit var mCheckoutFragment: CheckoutFragment

    //dialog Commander
    private lateinit var dialogInputBillCommander: DialogInputBillCommander

    //printer
    lateinit var mPosPrinterRepository: PosPrinterRepository
    // Holds the inverse of the print-receipt switch. When true, every print helper skips the
    // printer and runs its completion callback directly.
    private var ignorePrint: Boolean = false
    // Chooses which QR screen payByMethod opens for qr_pay. Any value other than lugent_pay leads
    // to the PromptPay fragment.
    var defaultQrPayType = QrPayType.prompt_pay
    // The print helpers and the options menu treat printerAgents.size > 0 as meaning that a
    // printer is available.
    var printers = ArrayList<PosPrinter>()
    var printerAgents = ArrayList<PrinterAgent>()
    var templateCommands = ArrayList<TemplateCommand>()
    // Active promotions fetched by initPromotionList. calPromotion evaluates every one of them
    // against the current bill items.
    private var promotionRows = ArrayList<PromotionRow>()
    // Scratch list rebuilt on every calPromotion call. Only its first entry after sorting is
    // applied to the bill.
    private val promotionDiscountList = ArrayList<PromotionDiscount>()

    //ads
    private lateinit var mInterstitialAds: InterstitialAds
    private lateinit var mRewardedAds: RewardedAds
    lateinit var mBannerAds: BannerAds

    //lugent pay config
    lateinit var mLugentPayConfigService: LugentPayConfigService
    lateinit var mLugentPayConfigRow: LugentPayConfigRow

    //promptpay pay config
    lateinit var mPromptPayConfigService: PromptPayConfigService
    // Must be assigned before payByPromptPay runs, because reading an unassigned lateinit property
    // throws.
    lateinit var mPromptPayConfigRow: PromptPayConfigRow

    // Null until onCreateOptionsMenu runs. The show, hide and printer-visibility helpers use safe
    // calls, so before then they do nothing.
    private var optionsMenu: Menu? = null

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(null)
        setContentView(R.layout.activity_checkout)
        setTitle(getString(R.string.checkout))

        // initApp sets up the services, the speech engine and the listeners that need no signed-in
        // user. Everything that needs currentUserRow waits for the login callback below.
        initApp()
        setOnLoginStateChanged {
            // The login callback can fire more than once. This guard makes the bill manager,
            // fragment, promotions and ads get set up only on the first call that reaches it.
            if (!this::mBillManager.isInitialized) {
                mBillManager = BillManager(this, currentUserRow, appSetting)
                initApp2()
                initAds()
            }
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun initApp() {
        // setup Action bar
        title = getString(R.string.pay_money)
        supportActionBar?.subtitle = getString(R.string.checkout)

        mBranchService = BranchService()
        // Bill service scoped to the business and branch taken from appSetting.
        mBillService = BillService(appSetting.businessId, appSetting.branchId)

        // The engine is ready only after InitAppTtsListener is called, and actionVoice can run before
        // that.
        tts = TextToSpeech(this, InitAppTtsListener)

        // The commander is created before the dialog because the dialog takes it, and
        // onActivityResult routes results through this same commander.
        dialogInputBillCommander = DialogInputBillCommander(this)
        mDialogInputBill = DialogInputBill(this, dialogInputBillCommander)

        // Long-pressing the action bar syncs the bill and opens editing through editBill.
        window.findViewById<View>(R.id.action_bar)
                .setOnLongClickListener {
                    editBill()
                    true
                }

        // Switch on means print, so the inverted value is stored as ignorePrint.
        findViewById<SwitchCompat>(R.id.sw_print_receipt).setOnCheckedChangeListener { _, isChecked ->
            updateIgnorePrint(!isChecked)
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun initApp2() {
        //Main Fragment
        if (!this::mCheckoutFragment.isInitialized) {
            // The fragment gets the same BillManager instance, so it and this activity read the
            // same bill holder.
            mCheckoutFragment = CheckoutFragment.newInstance(
                    CheckOutCommander(this), mBillManager, isOnOtherBranchMode()
            )
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.container, mCheckoutFragment).commit()
        }

        // Promotion service
        if (appSetting.branchPromotionEnable) {

            if (!this::mPromotionService.isInitialized) {
                mPromotionService = PromotionService(appSetting.businessId, appSetting.branchId)
            }
            initPromotionList()

        } else {
            loadBill()
        }

        //load branch setting
        mBranchService.getById(appSetting.branchId, BranchRowCallback(this))

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun initPromotionList() {

        // Replaces promotionRows with the currently active set, then loads the bill.
        mPromotionService.findAllForNowOnActive {

            promotionRows = it
            loadBill()

        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun editBill() {

        if (this::mBillManager.isInitialized) {
            showLoading()
            // Syncs before editing so the editor works on current data. EditBillResultCallback
            // receives the sync result.
            mBillManager.syncBill(EditBillResultCallback(this))
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    internal fun startPromotionInfoActivity() {
        if (this::mBillManager.isInitialized) {

            showLoading()
            // Syncs first so the promotion passed on reflects the latest bill items.
            mBillManager.syncBill { data_changed, method ->

                hideLoading()

                val intent = Intent(this, PromotionInfoActivity::class.java)
                // Requires a loaded bill holder with a non-null promotionDiscount; otherwise the
                // double-bang assertions throw.
                val promotionDiscount = mBillManager.billHolder!!.promotionDiscount!!
                val promotionRow = promotionDiscount.promotionRow

                intent.putExtra("object_row", promotionRow)
                startActivityForResult(intent, RequestCode.PROMOTION_INFO_ACTIVITY)
            }

        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    fun loadBill() {

        if (this::mBillManager.isInitialized) {
            showLoading()

            // Order matters inside the callback: the promotion is recomputed on the freshly loaded
            // items before updateUi reads the totals.
            mBillManager.loadBillHolder {

                hideLoading()
                calPromotion()
                updateUi()

            }

        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun updateUi() {

        // Any failure while refreshing is logged and swallowed. An unassigned bill manager or
        // fragment, or a missing bill, therefore leaves the screen unchanged rather than ending
        // the activity.
        try {
            val billHolder = mBillManager.billHolder

            //update header
            if (billHolder != null) {
                title = billHolder.billRow.data.customer_name
                // When the bill has a colour, the action-bar logo becomes a customer badge drawn
                // by DrawableMarker in that colour, with size argument 40.
                val billColorInt = billHolder.billRow.data.billColorInt
                if (billColorInt != null) {
                    supportActionBar?.apply {
                        setLogo(BitmapDrawable(
                                resources,
                                DrawableMarker(baseContext)
                                        .getDrawableCustomerBitmap(billColorInt, 40)))
                    }
                }
            }

            mCheckoutFragment.updateUi()

        } catch (e: Exception) {
            Log.d(getTag(), "error", e)
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun calPromotion() {

        // Only one promotion is ever applied. Each active promotion is evaluated on the bill
        // items, those with causeCount 0 are dropped, and the rest are sorted with
        // PromotionDiscountDescComparator so the first one wins. Example: with rows A (causeCount
        // 0), B and C, A is dropped, and if the comparator ranks C before B, C is applied.
        if (appSetting.branchPromotionEnable) {
            promotionDiscountList.clear()

            for (promotionRow in promotionRows) {

                // The bill holder must already be loaded, or this assertion throws.
                val promotionDiscount = PromotionDiscount(promotionRow, mBillManager.billHolder!!.billItemRows)
                if (promotionDiscount.causeCount > 0) {
                    promotionDiscountList.add(promotionDiscount)
                }

            }

            //หาส่วนลดสูงสุด
            if (promotionDiscountList.size > 1) {
                // A list of zero or one entries is already in order, so the sort is skipped.
                promotionDiscountList.sortWith(PromotionDiscountDescComparator())
            }

            // Logs every qualifying discount, not only the one that gets applied.
            promotionDiscountList.forEach {
                it.logDebug()
            }

            // Passing null clears any promotion discount left over from an earlier calculation,
            // for example after an item is deleted.
            if (promotionDiscountList.isEmpty()) {
                mBillManager.billHolder!!.updateDiscountPromotion(this, null, appSetting.branchCurrency)
            } else {
                val promotionDiscount = promotionDiscountList.first()
                mBillManager.billHolder!!.updateDiscountPromotion(this, promotionDiscount, appSetting.branchCurrency)
            }

        } else {
            // With promotions disabled for the branch, the discount is always cleared.
            mBillManager.billHolder!!.updateDiscountPromotion(this, null, appSetting.branchCurrency)
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The commander gets the first claim on every result. Only results it reports as unhandled
        // go on to the base class.
        if (!dialogInputBillCommander.onActivityResult(requestCode, resultCode, data, mDialogInputBill)) {
            super.onActivityResult(requestCode, resultCode, data)
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun onResume() {
        // Printer connections exist only while the activity is in the foreground: they open on
        // each resume and close on each pause.
        connectPrinter()
        super.onResume()
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun onPause() {
        disConnectPrinter()
        super.onPause()
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun initAds() {

        if (!appSetting.isHideAdsBanner(mFirebaseUser.uid)) {
            mBannerAds = BannerAds(this, findViewById<AdView>(R.id.adView))
            mRewardedAds = RewardedAds(this)
            mInterstitialAds = InterstitialAds(this)
        }

        if (this::mBannerAds.isInitialized) {
            mBannerAds.setOnAdOpened {
                mBannerAds.removeAds()
                appSetting.hideAdsBannerToday()
            }
            mBannerAds.loadAds()
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun onDestroy() {

        // shutdown releases the speech engine. The guard avoids touching the field if it was never
        // assigned.
        if (this::tts.isInitialized) {
            tts.shutdown()
        }

        disConnectPrinter()
        super.onDestroy()
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ///Printer////////////////////////////////////////////////////////////////////////////////////////
    private fun connectPrinter() {

        // A new repository is created on every resume, and ConnectPrinterTask then runs off the
        // main thread with this activity.
        mPosPrinterRepository = PosPrinterRepository(this)
        doAsync(task = ConnectPrinterTask(this))

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun disConnectPrinter() {
        // Only disconnects each agent. The list itself is not cleared here, so printerAgents.size
        // still counts the agents afterwards.
        for (printerAgent in printerAgents) {
            printerAgent.disconnectDevice()
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Menu group 0 starts hidden; payByMethod shows it and closeChildWindow hides it again.
        // The print items follow whether any printer agent exists when the menu is created.
        optionsMenu = menu
        menuInflater.inflate(R.menu.checkout, optionsMenu)
        hideOptionMenu()
        updatePrinterUi(printerAgents.size > 0)

        return true

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun showOptionMenu() {
        optionsMenu?.setGroupVisible(0, true)
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun hideOptionMenu() {
        optionsMenu?.setGroupVisible(0, false)
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun updatePrinterUi(havePrinter: Boolean) {
        // Toggles the receipt, kitchen and drawer items together. Safe calls make this a no-op
        // before the menu exists.
        val printMenu = optionsMenu?.findItem(R.id.action_print)
        val printKitchenMenu = optionsMenu?.findItem(R.id.action_print_kitchen)
        val kickDrawerMenu = optionsMenu?.findItem(R.id.action_kick_drawer)

        if (havePrinter) {
            printMenu?.isVisible = true
            printKitchenMenu?.isVisible = true
            kickDrawerMenu?.isVisible = true
        } else {
            printMenu?.isVisible = false
            printKitchenMenu?.isVisible = false
            kickDrawerMenu?.isVisible = false
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun kickDrawer(function: () -> Unit) {
        // The drawer kick runs as a background task, and the completion function is handed to that
        // task.
        doAsync(task = CheckoutKickDrawerLambda(this, function))
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun updateIgnorePrint(b: Boolean) {

        ignorePrint = b

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    fun doPrintReceipt(toKickCashDrawer: Boolean,
                              disconnectOnFinish: Boolean,
                              billSubmitParams: BillSubmitParams,
                              billRow: BillRow,
                              billItemRows: ArrayList<BillItemRow>,
                              function: () -> Unit) {

        // With no printer agent, or with printing switched off, the completion callback runs at
        // once on the caller's thread. Otherwise loading is shown and the receipt is built here
        // before the print task runs in the background with the drawer and disconnect flags and
        // the callback.
        if (printerAgents.size > 0 && !ignorePrint) {

            if (ignorePrint) {

                disConnectPrinter()
                function.invoke()

            } else {

                showLoading()
                val receipt = getReceipt(billSubmitParams, billRow, billItemRows)
                doAsync(task = PrintReceiptWaitLambda(this, receipt, toKickCashDrawer, disconnectOnFinish, function))

            }

        } else {

            function.invoke()

        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun doPrintBitmap(b: Bitmap, size: Double, function: () -> Unit) {

        // Uses the same gating as doPrintReceipt. size is handed through to DoPrintBitmapTask
        // together with the bitmap.
        if (printerAgents.size > 0 && !ignorePrint) {

            if (ignorePrint) {

                disConnectPrinter()
                function.invoke()

            } else {
                showLoading()
                doAsync(task = DoPrintBitmapTask(this, b, size, function))

            }

        } else {
            function.invoke()
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun shareBillImage(billSubmitParams: BillSubmitParams) {

        // Does nothing when no bill is loaded. The receipt bitmap is built on this thread, and the
        // share step runs as a background task.
        if (mBillManager.billHolder != null) {
            showLoading()

            val mBillHolder = mBillManager.billHolder!!
            val billRow = mBillHolder.billRow

            // Receipts use the grouped item rows, while the order paper uses the raw billItemRows.
            val receipt = getReceipt(billSubmitParams, billRow, mBillHolder.getGroupingBillItemRows())
            val receiptBitmap = ReceiptBitmap(this, receipt, appSetting.branchCurrency)

            doAsync(task = CheckoutShareBillImageLambda(this, receiptBitmap))

        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ///Pay Function///////////////////////////////////////////////////////////////////////////////////
    private fun payByMethod(pm: PaymentMethod) {

        // Reveals menu group 0 for the payment screen that is about to open.
        showOptionMenu()
        // Only qr_pay takes the QR branch. Every other PaymentMethod value opens the cash screen.
        if (pm == PaymentMethod.qr_pay) {

            //เลือก PromptPay
            if (defaultQrPayType == QrPayType.lugent_pay) {
                payByLugentPay()
            } else {
                payByPromptPay()
            }

        } else {

            payByCash()

        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun payByCash() {
        // The three amounts are asserted non-null. A missing bill or amount throws into the catch,
        // so the cash screen is not opened and only a debug log records it.
        try {

            val commander = CheckOutCommander(this)
            val billHolder = mBillManager.billHolder!!
            val money_amount = billHolder.billRow.data.money_amount!!
            val money_discount_promotion = billHolder.billRow.data.money_discount_promotion!!
            val money_discount_wholesale = billHolder.billRow.data.money_discount_wholesale!!
            val mPayCashFragment = CheckoutPayCashFragment.newInstance(
                    commander,
                    money_amount,
                    money_discount_promotion,
                    money_discount_wholesale
            )

            // Added on top with addToBackStack, so home pops back to the main fragment through
            // closeChildWindow.
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, mPayCashFragment)
                    .addToBackStack(null)
                    .commit()

        } catch (e: Exception) {
            Log.d(getTag(), "error", e)
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun payByPromptPay() {

        // An unset or empty wallet_id shows a toast instead of opening the PromptPay screen.
        if (mPromptPayConfigRow.data?.wallet_id.isNullOrEmpty()) {

            toast(
                    "ยังไม่ได้ตั้งค่า Qr Code Pay",
                    16
            )

        } else {

            val commander = CheckOutCommander(this)
            val billHolder = mBillManager.billHolder!!
            val money_amount = billHolder.billRow.data.money_amount!!
            val money_discount_promotion = billHolder.billRow.data.money_discount_promotion!!
            val money_discount_wholesale = billHolder.billRow.data.money_discount_wholesale!!
            val qrPayFragment = CheckoutPayPromptPayFragment.newInstance(
                    commander,
                    money_amount,
                    money_discount_promotion,
                    money_discount_wholesale,
                    mPromptPayConfigRow
            )

            supportFragmentManager.beginTransaction()
                    .add(R.id.container, qrPayFragment)
                    .addToBackStack(null)
                    .commit()

        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun payByLugentPay() {
        // Unlike the PromptPay path, this one checks no config and is not wrapped in try. It
        // passes the branch id instead of a config row, and it retitles the action bar with the
        // customer name.
        val commander = CheckOutCommander(this)
        val billHolder = mBillManager.billHolder!!
        val money_amount = billHolder.billRow.data.money_amount!!
        val money_discount_promotion = billHolder.billRow.data.money_discount_promotion!!
        val money_discount_wholesale = billHolder.billRow.data.money_discount_wholesale!!
        val qrPayFragment = CheckoutPayLugentPayFragment.newInstance(
                commander,
                money_amount,
                money_discount_promotion,
                money_discount_wholesale,
                appSetting.branchId
        )

        supportFragmentManager.beginTransaction()
                .add(R.id.container, qrPayFragment)
                .addToBackStack(null)
                .commit()

        title = "QrPay  โดย ${billHolder.billRow.data.customer_name}"

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            android.R.id.home -> {

                // Home pops a stacked payment screen if there is one. On the main screen it syncs
                // and finishes.
                if (supportFragmentManager.backStackEntryCount > 0) {
                    closeChildWindow()
                } else {
                    finishResultOkSync()
                }
                true

            }

            R.id.action_print -> {
                actionPrintReceipt()
                true
            }

            R.id.action_kick_drawer -> {
                // CheckoutOnOptionsItemSelectedLambda is the completion passed to the drawer-kick
                // task.
                kickDrawer(CheckoutOnOptionsItemSelectedLambda)
                true
            }

            R.id.action_share -> {
                actionShare()
                true
            }

            R.id.action_copy -> {
                actionCopyText()
                true
            }

            R.id.action_print_kitchen -> {
                actionPrintOrderPaper()
                true
            }

            else -> super.onOptionsItemSelected(item)

        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun onBackPressed() {
        // Back goes straight to the synced finish without popping any payment fragment, unlike the
        // home button.
        finishResultOkSync()
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    fun finishResultOkSync() {

        // Acts only once login has created the bill manager. The result reports result_pay false
        // and carries the sync's data_changed flag.
        if (this::mBillManager.isInitialized) {
            showLoading()
            mBillManager.syncBill { data_changed, method ->
                hideLoading()

                val intent = Intent()
                intent.putExtra("result_pay", false)
                intent.putExtra("result_message", "ยังไม่ได้ชำระเงิน")
                intent.putExtra("data_changed", data_changed)
                finishResultOk(intent)

            }
        }

    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun actionShare() {
        // The topmost fragment is matched by its simple class name. Any other fragment on top,
        // including the main checkout fragment and the lugent_pay QR fragment, ignores the action.
        val f = supportFragmentManager.fragments.last()
        when (f::class.java.simpleName) {
            "CheckoutPayPromptPayFragment" -> (f as CheckoutPayPromptPayFragment).actionShare()
            "CheckoutPayCashFragment" -> (f as CheckoutPayCashFragment).actionShare()
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun actionCopyText() {
        val f = supportFragmentManager.fragments.last()
        when (f::class.java.simpleName) {
            "CheckoutPayPromptPayFragment" -> (f as CheckoutPayPromptPayFragment).actionCopyText()
            "CheckoutPayCashFragment" -> (f as CheckoutPayCashFragment).actionCopyText()
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun actionPrintReceipt() {
        // Dispatches by class name, as actionShare does. The fragment then calls back into
        // printReceipt with its own submit params.
        val f = supportFragmentManager.fragments.last()
        when (f::class.java.simpleName) {
            "CheckoutPayPromptPayFragment" -> (f as CheckoutPayPromptPayFragment).actionPrintReceipt()
            "CheckoutPayCashFragment" -> (f as CheckoutPayCashFragment).actionPrintReceipt()
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun actionPrintOrderPaper() {
        val f = supportFragmentManager.fragments.last()
        when (f::class.java.simpleName) {
            "CheckoutPayPromptPayFragment" -> (f as CheckoutPayPromptPayFragment).actionPrintOrderPaper()
            "CheckoutPayCashFragment" -> (f as CheckoutPayCashFragment).actionPrintOrderPaper()
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    fun actionVoice(t: String) {

        // Pitch and rate are reset to 1.0 before each phrase. QUEUE_ADD appends the phrase behind
        // speech already queued instead of cutting it off, every phrase shares the utterance id
        // "003", and any exception is ignored.
        try {
            tts.setPitch(1.0f)
            tts.setSpeechRate(1.0f)
            tts.speak(t, TextToSpeech.QUEUE_ADD, null, "003")
        } catch (e: Exception) {
        }
    }


    ///CheckOut Contract Parent Worker////////////////////////////////////////////////////////////////
    override fun closeChildWindow() {
        // Pops synchronously, so the menu group is hidden only after the payment fragment is
        // actually gone.
        supportFragmentManager.popBackStackImmediate()
        hideOptionMenu()
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun submitPay(toKickCashDrawer: Boolean, billSubmitParams: BillSubmitParams) {

        showLoading()

        // A zero income is treated as a failed payment: the activity finishes with result_pay
        // false and the bill is never checked out. Example: moneyIncome 0.0 finishes here, while
        // 0.01 goes to checkOut.
        if (billSubmitParams.moneyIncome == 0.0) {

            val intent = Intent()
            intent.putExtra("result_pay", false)
            intent.putExtra("result_message", getString(R.string.payment_unsuccessful))
            finishResultOk(intent)

        } else {

            // The bill holder is captured before checkOut and handed to CheckoutSubmitPayLambda
            // with the params and the drawer flag, and that lambda handles the check-out result.
            val billHolder = mBillManager.billHolder
            mBillManager.checkOut(
                    billSubmitParams,
                    appSetting.needCutIngredients(),
                    CheckoutSubmitPayLambda(billHolder, this, billSubmitParams, toKickCashDrawer))

        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun copyBillText(billSubmitParams: BillSubmitParams) {

        // Uses the same grouped receipt as sharing and printing, rendered as plain text by toText.
        // It requires a loaded bill.
        val mBillHolder = mBillManager.billHolder!!
        val billRow = mBillHolder.billRow
        val receipt = getReceipt(billSubmitParams, billRow, mBillHolder.getGroupingBillItemRows())

        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Receipt Text", receipt.toText(this))
        clipboard.setPrimaryClip(clip)

        //แสดงข้อความสำเร็จ
        Toast.makeText(this, "คำลอกข้อความใบเสร็จ สำเร็จ !", Toast.LENGTH_SHORT).show()

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun getReceipt(billSubmitParams: BillSubmitParams,
                           billRow: BillRow,
                           billItemRows: ArrayList<BillItemRow>): Receipt {
        // Null bill fields become empty strings and a missing checkoutAt becomes the current time,
        // so ReceiptMaker gets non-null values for those. The creator name is included only when
        // branchBillOfficerNameEnable is set.
        return ReceiptMaker.makeReceipt(
                appSetting.branchBillLogoUrl,
                appSetting.branchName,
                appSetting.branchAddress,
                appSetting.branchPhoneNumber,
                appSetting.branchTaxId,

                billRow.data.bill_no ?: "",
                billRow.data.dining_table_id ?: "",
                billRow.data.dining_table_name ?: "",
                billSubmitParams.checkoutAt ?: Date(),
                if (appSetting.branchBillOfficerNameEnable) {
                    billRow.data.user_name_creator ?: ""
                } else {
                    ""
                },
                billRow.data.customer_name ?: "",
                appSetting.branchBillFooter,

                billSubmitParams.paymentMethod,
                billSubmitParams.qrPayType,
                billRow.data.promotion_detail_desc ?: "",

                billSubmitParams.moneyAmount,
                billSubmitParams.moneyDiscount,
                billSubmitParams.moneyDiscountPromotion,
                billSubmitParams.moneyDiscountWholesale,
                billSubmitParams.moneyIncome,
                billSubmitParams.moneyReceive,
                billSubmitParams.moneyChange,
                billItemRows,

                appSetting.branchSummaryItemEnable,
                billRow.data.wholesale_enable
        )

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun printReceipt(billSubmitParams: BillSubmitParams) {

        val mBillHolder = mBillManager.billHolder!!
        val billRow = mBillHolder.billRow
        // Reprinting a receipt from the payment screen neither kicks the drawer nor disconnects
        // afterwards, since both flags are false.
        doPrintReceipt(false, false, billSubmitParams, billRow, mBillHolder.getGroupingBillItemRows(), CheckoutPrintReceiptLambda)

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun printOrderPaper(billSubmitParams: BillSubmitParams) {

        val mBillHolder = mBillManager.billHolder!!
        // Passes the same false flags as printReceipt. The order paper takes its items from the
        // manager, not from the params.
        doPrintOrderPaper(false, false, billSubmitParams, mBillHolder.billRow, CheckoutPrintOrderPaperLambda)

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun printBitmapQrCode(b: Bitmap) {

        doPrintBitmap(b, 0.55, CheckoutPrintBitmapQrCodeLambda)

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun doPay() {

        // The four pay entry points share one pattern: sync the bill, recompute the promotion on
        // the synced items, then open a payment screen. The amounts the fragment receives
        // therefore already include the current promotion discount.
        if (this::mBillManager.isInitialized) {

            showLoading()
            mBillManager.syncBill { data_changed, method ->

                calPromotion()
                hideLoading()
                pay()

            }
        }

    }

    // Opens whichever payment method is not the configured default, through payOther.
    override fun doPayOther() {

        if (this::mBillManager.isInitialized) {

            showLoading()
            mBillManager.syncBill { data_changed, method ->

                calPromotion()
                hideLoading()
                payOther()

            }

        }

    }

    // Forces the cash screen regardless of the configured default.
    override fun doPayCash() {

        if (this::mBillManager.isInitialized) {

            showLoading()
            mBillManager.syncBill { data_changed, method ->

                calPromotion()
                hideLoading()
                payByMethod(PaymentMethod.cash)

            }

        }

    }

    // Forces the QR screen. Which QR screen opens still depends on defaultQrPayType.
    override fun doPayQrCode() {

        if (this::mBillManager.isInitialized) {

            showLoading()
            mBillManager.syncBill { data_changed, method ->

                calPromotion()
                hideLoading()
                payByMethod(PaymentMethod.qr_pay)

            }

        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun pay() {

        // Opens the screen for the configured default payment method.
        payByMethod(appSetting.paymentMethod)

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun payOther() {

        // Example: a default of cash opens QR, and a default of qr_pay, or any other value, opens
        // cash.
        if (appSetting.paymentMethod == PaymentMethod.cash) {
            payByMethod(PaymentMethod.qr_pay)
        } else {
            payByMethod(PaymentMethod.cash)
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    /// Bill Item Contract Parent Worker//////////////////////////////////////////////////////////////
    override fun updateNormalBillItem(billItemRowOld: BillItemRow,
                                     billItemRowNew: BillItemRow) {

        //บันทึกข้อมูล
        mBillManager.currentBillUpdateItem(billItemRowOld, billItemRowNew) {
            // Runs once the manager reports the item update; the promotion is recomputed before
            // the refresh so the totals match the new item.
            calPromotion()
            updateUi()
            doVibrateShort()

        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun deleteBillItem(billItemRow: BillItemRow) {

        // No callback here: the promotion and UI are refreshed right after currentBillDeleteItem
        // returns.
        mBillManager.currentBillDeleteItem(billItemRow)
        calPromotion()
        updateUi()
        doVibrateShort()

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun doPrintOrderPaper(toKickCashDrawer: Boolean,
                                  disconnectOnFinish: Boolean,
                                  billSubmitParams: BillSubmitParams,
                                  billRow: BillRow,
                                  function: () -> Unit) {

        // Uses the same gating as doPrintReceipt. The order paper is built on this thread before
        // the background print task.
        if (printerAgents.size > 0 && !ignorePrint) {
            if (ignorePrint) {

                disConnectPrinter()
                function.invoke()
            } else {

                showLoading()
                val orderPaper = getOrderPaper(billSubmitParams, billRow)
                doAsync(task = PrintOrderPaperWaitLambda(this, orderPaper, toKickCashDrawer, disconnectOnFinish, function))

            }
        } else {
            function.invoke()
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun getOrderPaper(billSubmitParams: BillSubmitParams, billRow: BillRow): OrderPaper {
        // Header fields come from the billRow argument, but the items come from the manager's
        // current raw rows, with an empty list when no bill is loaded. The creator name follows
        // the same setting as receipts.
        return OrderPaperMaker.makeIt(
                appSetting.branchName,
                billRow.data.bill_no ?: "",
                billRow.data.dining_table_id ?: "",
                billRow.data.dining_table_name ?: "",
                if (appSetting.branchBillOfficerNameEnable) {
                    billRow.data.user_name_creator ?: ""
                } else {
                    ""
                },
                billRow.data.customer_name ?: "",
                1,
                mBillManager.billHolder?.billItemRows ?: ArrayList()
        )
    }


}
