/*
 * Runs a cashier's barcode-scanning screen: the back camera feeds a barcode detector, and each
 * decoded value is matched against the branch's loaded products. A match is added to the current
 * bill as a one-unit item, and the bill is redrawn as a list. onCreate builds views, services,
 * sounds, camera and dialogs at once. Only when the login callback reports true does it create the
 * BillManager and load the bill holder and then all products, so updateUi can run. Detections are
 * throttled through the shared holdScan flag. Leaving or checking out syncs the bill first, and
 * the checkout result comes back in onActivityResult.
 */
package com.dradalio.posmojo.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.pedant.SweetAlert.SweetAlertDialog

import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.doVibrateLong
import com.dradalio.base.doVibrateShort
import com.dradalio.base.formatCurrency
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextView
import com.dradalio.base.toHmsInt
import com.dradalio.base.toast
import com.dradalio.libs.CameraSize
import com.dradalio.libs.CameraSource
import com.dradalio.libs.DrawableMarker
import com.dradalio.libs.GlideApp
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.ProductService
import com.dradalio.posmojo.firebase.pojo.BillItem
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.ProductRow
import com.dradalio.posmojo.models.BillManager
import com.dradalio.posmojo.statics.BillItemState
import com.dradalio.posmojo.statics.RequestCode

import java.util.Date
import java.util.Timer

import kotlin.concurrent.timerTask

import kotlinx.android.synthetic.main.activity_cashier_scan_barcode.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The commanders created in initDialog receive this activity as their ParentWorker, and
 * updateNormalBillItem and deleteBillItem below are the overrides they can reach.
 */
class CashierScanBarcodeActivity : BaseChildAuthActivity(), BillItemModifyContract.ParentWorker, DialogInputBillContract.ParentWorker {


    /**
     * Assigned only inside the login callback, so any path that touches it earlier throws;
     * startCheckOutActivity checks isInitialized for that reason.
     */
    lateinit var mBillManager:BillManager
    lateinit var mProductService: ProductService
    /**
     * Replaced as a whole by loadBill and searched by addProduct; it stays empty until products
     * arrive, so scans before then play the miss beep.
     */
    var productRows = arrayListOf<ProductRow>()
    var beepOk: MediaPlayer? = null
    var beepMiss: MediaPlayer? = null
    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter
    ///camera
    private var mCameraSource: CameraSource? = null
    private var mBarcodeDetector: BarcodeDetector? = null
    private var isSurfaceCreated: Boolean = false
    /**
     * Serves both as the requested camera preview size and, through getRatio, as the factor for
     * the preview frame's height in initCamera.
     */
    private var cameraSize: CameraSize = CameraSize(1280, 720)
    private var holdScanDelaySec: Int = 1
    /**
     * Set by holdScanner and cleared by its Timer thread after holdScanDelaySec seconds; while
     * true, receiveDetections ignores every frame.
     */
    private var holdScan: Boolean = false

    lateinit var mDialogInputBill: DialogInputBill
    private lateinit var dialogInputBillCommander: DialogInputBillCommander
    private lateinit var dialogBillItem: DialogBillItem
    private lateinit var billItemCommander: BillItemCommander
    private var mBillService: BillService? = null



    /**
     * User-independent setup runs right away, but the bill, the device indicator and the two
     * button listeners exist only after the login state callback reports true.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cashier_scan_barcode)

        initApp()

        setOnLoginStateChanged {
            if (it) {
                initApp2()
                // BillManager needs the current user row, so it is built here and must exist
                // before loadBill, which dereferences it.
                mBillManager = BillManager(this, currentUserRow, appSetting)
                loadBill()
                btn_back.setOnClickListener { syncAndFinish() }
                btn_check_out.setOnClickListener { startCheckOutActivity()}
            }
        }

    }

    /**
     * The recycler adapter is created before anything can call updateUi, and both services exist
     * before loadBill can run.
     */
    override fun initApp() {
        supportActionBar?.apply {
            subtitle = getString(R.string.scan_barcode)
        }

        initRecycleView()

        mBillService = BillService(appSetting.businessId, appSetting.branchId)
        mProductService = ProductService(appSetting.businessId, appSetting.branchId)

        initBeepSound()


        initCamera()

        initDialog()

    }


    /**
     * The indicator colour depends on whether the app setting reports other-branch mode for the
     * current user id; a long press on the action bar opens the bill editor.
     */
    fun initApp2(){
        if(appSetting.isOnOtherBranchMode(currentUserRow?.id)){
            v_device_indicator.background = getDrawable(R.color.indicator_officer_device)
        }else{
            v_device_indicator.background = getDrawable(R.color.indicator_my_device)
        }

        window.findViewById<View>(R.id.action_bar).setOnLongClickListener {
            editBill()
            return@setOnLongClickListener true
        }
    }

    /**
     * The callbacks are nested so products load only after the bill holder, and updateUi, which
     * force-unwraps billHolder, runs only once both are present.
     */
    fun loadBill(){
        showLoading()
        mBillManager.loadBillHolder {
            mProductService.findAll {
                hideLoading()
                productRows = it
                updateUi()
            }
        }

    }

    private fun initDialog(){
        dialogInputBillCommander = DialogInputBillCommander(this)
        mDialogInputBill = DialogInputBill(this, dialogInputBillCommander)

        billItemCommander = BillItemCommander(this)
        dialogBillItem = DialogBillItem(this, appSetting.branchCurrency, billItemCommander)

    }

    /**
     * The dialog returns the edited row, which updateNormalBillItem receives together with the
     * original.
     */
    fun editItem(item: BillItemRow){
        dialogBillItem.show(item) { updateNormalBillItem(item,it)}
    }

    /**
     * The bill is synced before the dialog opens, so the dialog shows the holder's current
     * billRow; after saving, loadBill reloads the bill and the products.
     */
    private fun editBill(){
        showLoading()
        mBillManager.syncBill { billHolder, err ->
            hideLoading()
            mBillManager.billHolder?.let {
                mDialogInputBill.show(it.billRow, appSetting) {
                    mBillManager.saveBill(it) {
                        loadBill()
                    }
                }
            }
        }
    }

    /**
     * The lookup is an exact string match on barcode, and when several products share a code, the
     * first one in productRows wins.
     */
    private fun addProduct(code: String){
        doAsync {
            val row = productRows.firstOrNull { it.data.barcode == code }
            if(row != null){
                // addItem, sound and UI work are posted back to the main thread; the lookup runs
                // in the background.
                uiThread {
                    addItem(row)
                    beepOk?.start()
                    updateUi()
                }
            }else{
                uiThread {
                    beepMiss?.start()
                }
            }
        }
    }

    /**
     * Builds a one-unit item (qty 1.0) in state new_, with price and cost each passed twice and
     * the current time as both a Date and an HMS integer.
     */
    fun addItem(productRow: ProductRow){

        val rowInf = BillItem(mBillManager.billHolder?.billRow?.id
            , productRow.id
            , productRow.data.name
            , productRow.data.ingredients
            , BillItemState.new_
            , productRow.data.stock_count
            , 1.0
            //---------price-----------
            , productRow.data.price
            , productRow.data.price
            //---------cost-----------
            , productRow.data.cost
            , productRow.data.cost
            , 0.0
            , Date(),null, ""
            , productRow.data.image_url
            , Date().toHmsInt()
            , productRow.data.wholesale_enable
            , productRow.data.price_q
        )

        // The row id is null, which deleteBillItem treats as an item not yet stored, so it skips
        // the sync.
        val details = BillItemRow(null, rowInf)

        // Throws if the bill holder has not been loaded yet.
        mBillManager.billHolder!!.addItem(details)
    }

    /**
     * With 3 item rows and a bill qty of 5.0, the summary shows 3, the kinds label, then 5.0 as
     * formatted by toForTextView with the pieces label in parentheses; a null qty counts as 0.0.
     */
    fun updateUi(){
        val billHolder = mBillManager.billHolder!!
        this.title = billHolder.billRow.data.customer_name
        supportActionBar?.apply {
            // The logo is a 40-size customer marker drawn in the bill's colour; a null
            // billColorInt throws here.
            this.setLogo(BitmapDrawable(resources, DrawableMarker(baseContext).getDrawableCustomerBitmap(billHolder.billRow.data.billColorInt!!, 40)))
        }
        v_amount.text = billHolder.billRow.data.money_amount.formatCurrencyWithSuffix(appSetting.branchCurrency)
        v_bill_summary.text = billHolder.billItemRows.size.toString() + " " + getString(R.string.kinds_of_products) + " (" + (billHolder.billRow.data.qty ?: 0.0).toForTextView() + " " + getString(R.string.pieces) + ")"
        // The adapter gets the holder's own list reference, not a copy made here.
        mRecycleViewAdapter.updateData(billHolder.billItemRows)
    }

    /**
     * MediaPlayer.create returns null when it cannot prepare a player, which is why all four
     * players are nullable and started with ?.
     */
    private fun initBeepSound(){
        beepOk = MediaPlayer.create(this, R.raw.beep_ok)
        beepMiss = MediaPlayer.create(this, R.raw.beep_miss)
        cashierSound = MediaPlayer.create(this, R.raw.cashier)
        wrongSound = MediaPlayer.create(this, R.raw.wrong2)
    }


    ////////////

    private var cashierSound:MediaPlayer? = null
    private var wrongSound:MediaPlayer? = null
    /**
     * Finishes with an OK result once the sync callback fires; the callback's error value is not
     * consulted.
     */
    fun syncAndFinish(){

        showLoading()
        mBillManager.syncBill { billHolder, err ->
            hideLoading()
            finishResultOk()
        }
    }



    /**
     * A null bill qty counts as 0.0. With zero or less, the user gets a long vibration and a toast
     * instead of checkout; otherwise the bill is synced before CheckoutActivity starts.
     */
    fun startCheckOutActivity(){
        if(this::mBillManager.isInitialized){
            val billRowQty = mBillManager.billHolder?.billRow?.data?.qty?:0.0
            if(billRowQty > 0){
                showLoading()
                mBillManager.syncBill { billHolder, err ->
                    hideLoading()
                    startActivityForResult(Intent(this@CashierScanBarcodeActivity, CheckoutActivity::class.java), RequestCode.CHECKOUT_ACTIVITY)
                }
            }else{
                this@CashierScanBarcodeActivity.doVibrateLong()
                this@CashierScanBarcodeActivity.toast("ยังไม่มียอดซื้อ", 16)
            }

        }
    }

    /**
     * Only an OK result from checkout is handled. Nothing is shown without a result_message, and a
     * missing result_pay extra counts as failure.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if( requestCode == RequestCode.CHECKOUT_ACTIVITY && resultCode == Activity.RESULT_OK){

            val message = data?.getStringExtra("result_message")
            val isSuccess = data?.getBooleanExtra("result_pay",false)?:false

            val pDialog: SweetAlertDialog

            if (message != null) {
                if(isSuccess){
                    pDialog = SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE).setTitleText(getString(R.string.awesome)).setContentText(message)
                }else{
                    pDialog = SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText(getString(R.string.oops)).setContentText(message)
                }

                pDialog.show()

                if(appSetting.paySoundOn) {
                    if (isSuccess) {
                        cashierSound?.start()
                    }else{
                        wrongSound?.start()
                    }
                }

                // The dialog closes itself after 5000 ms.
                Handler().postDelayed({ pDialog.dismissWithAnimation() }, 5000)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }


    ////////////


    ///camera
    private fun initCamera(){

        // The preview frame's height is the screen width times cameraSize.getRatio(); if that
        // ratio is 720/1280 = 0.5625, a 1080-pixel-wide screen gives a 607-pixel frame.
        val width = getWindowManager().getDefaultDisplay();
        val point = Point()
        width.getSize(point)

        val frameLayout = frame_camera
        var param = frameLayout.getLayoutParams()
        param.height = ((point.x * cameraSize.getRatio()).toInt())
        frameLayout.setLayoutParams(param)


        mBarcodeDetector = BarcodeDetector.Builder(this)
            .setBarcodeFormats(0)
            .build()

        mCameraSource = CameraSource
            .Builder(this, mBarcodeDetector)
            .setFacing(CameraSource.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(cameraSize.width, cameraSize.height)
            .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
            .build()

        // Each frame with detections uses only the first barcode. holdScanner is armed before the
        // lookup, so frames arriving during the hold delay are dropped, and a null displayValue
        // plays the miss beep.
        mBarcodeDetector?.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {
            }

            override fun receiveDetections(detections: Detector.Detections<Barcode>?) {

                val barcodes = detections?.detectedItems as SparseArray<Barcode>
                if (!holdScan && barcodes.size() > 0) {
                    holdScanner()
                    val barcode = barcodes.valueAt(0)
                    if (barcode.displayValue != null) {
                        addProduct(barcode.displayValue)
                    }else{
                        beepMiss?.start()
                    }
                }
            }

        })


        val surface = v_camera_preview
        // The camera starts only once the surface exists and CAMERA permission is already granted.
        // Without the permission, the method returns quietly and no request is made here.
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                isSurfaceCreated = false
            }

            override fun surfaceCreated(holder: SurfaceHolder) {

                isSurfaceCreated = true

                if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                mCameraSource?.start(v_camera_preview.holder)

                // After start, the supported preview sizes and frame rates are logged, and both
                // lists are force-unwrapped.
                mCameraSource!!.supportedPreviewSizes!!.forEach {
                    Log.d("mojodebug", "Show Camera : " + it.width + " x "+ it.height)
                }


                mCameraSource!!.supportedPreviewFrameRates!!.forEach {
                    Log.d("mojodebug", "FrameRates  : " + it)
                }

            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }
        })

    }

    private fun turnOnFlash(){
        mCameraSource!!.flashMode = Camera.Parameters.FLASH_MODE_TORCH
    }
    private fun turnOffFlash(){
        mCameraSource!!.flashMode = Camera.Parameters.FLASH_MODE_OFF
    }


    /**
     * Each scan creates its own non-daemon Timer that clears holdScan and cancels itself. With
     * holdScanDelaySec = 1, the delay is 1000 ms.
     */
    fun holdScanner(){
        holdScan = true
        // ignore further detections until the delay has passed
        val timer = Timer("SettingUp", false)
        timer.schedule(timerTask{ holdScan = false; timer.cancel() }, (holdScanDelaySec*1000).toLong())
    }




    /**
     * Home behaves like back by syncing and finishing. menu_light switches to torch unless torch
     * is already on, in which case it switches flash off.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            android.R.id.home->{
                syncAndFinish()
            }
            R.id.menu_light->{

                if (mCameraSource!!.flashMode != Camera.Parameters.FLASH_MODE_TORCH) {
                    turnOnFlash()
                } else {
                    turnOffFlash()
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        syncAndFinish()
    }

    /**
     * The camera restarts in surfaceCreated when the preview surface is recreated.
     */
    override fun onStop() {
        mCameraSource?.apply { stop() }
        super.onStop()
    }

    /**
     * Each player is nulled after release, so any later ?.start call does nothing.
     */
    override fun onDestroy() {
        mCameraSource?.release()
        beepOk?.release()
        beepOk = null
        beepMiss?.release()
        beepMiss = null
        cashierSound?.release()
        cashierSound = null
        wrongSound?.release()
        wrongSound = null
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scan_barcode, menu)
        return true
    }




    ///camera
    inner class MyRecycleViewAdapter(val context: Context) : RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {

        /**
         * updateData swaps in the list reference and redraws every row with notifyDataSetChanged.
         */
        var dataSet = arrayListOf<BillItemRow>()

        fun updateData(rows: ArrayList<BillItemRow>) {
            dataSet = rows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {

            val layoutInflater = LayoutInflater.from(context)
            val vh = layoutInflater.inflate(R.layout.item_bill_item_cam_scan_linear, parent, false)
            return ListViewHolder(vh)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {

            /**
             * Each row shows the product image (a null URL loads an empty string, with img_box as
             * placeholder), the price times qty, and the amount; qty is force-unwrapped.
             */
            fun bindView(position: Int) {
                val record = dataSet[position]

                GlideApp.with(applicationContext)
                    .load(record.data.image_url ?: "")
                    .placeholder(R.drawable.img_box)
                    .into(rowView.findViewById<ImageView>(R.id.v_product_image))

                rowView.findViewById<TextView>(R.id.v_name).text = record.data.product_name
                rowView.findViewById<TextView>(R.id.v_price_qty).text = String.format("%s x %s", record.data.price.formatCurrency(appSetting.branchCurrency), record.data.qty!!.toForTextView())
                rowView.findViewById<TextView>(R.id.v_amount).text = record.data.amount.formatCurrencyWithSuffix(appSetting.branchCurrency)

                // A tap opens the item editor for that row.
                rowView.setOnClickListener {
                    editItem(record)
                }
            }
        }
    }

    /**
     * A short vibration confirms the edit, and the UI refreshes only after BillManager reports the
     * update done.
     */
    override fun updateNormalBillItem(billItemRowOld: BillItemRow, billItemRowNew: BillItemRow) {
        this@CashierScanBarcodeActivity.doVibrateShort()
        showLoading()
        mBillManager.currentBillUpdateItem(billItemRowOld, billItemRowNew) {
            hideLoading()
            updateUi()
        }
    }

    /**
     * The item is removed locally first. Rows with a null id were never stored, so the UI
     * refreshes at once; otherwise the bill is synced before refreshing.
     */
    override fun deleteBillItem(billItemRow: BillItemRow) {
        showLoading()
        mBillManager.currentBillDeleteItem(billItemRow)
        this@CashierScanBarcodeActivity.doVibrateShort()
        if(billItemRow.id == null){
            hideLoading()
            updateUi()
        }else{
            mBillManager.syncBill { billHolder, err ->
                hideLoading()
                updateUi()
            }
        }
    }

    /**
     * mLayoutManager is assigned last, so the reversed manager is the one in effect and the list's
     * last element appears at the top.
     */
    private fun initRecycleView(){
        val mLayoutManager = LinearLayoutManager(this)
        mLayoutManager.reverseLayout = true
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)
        recycler_view.apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context)
            adapter = mRecycleViewAdapter
            layoutManager = mLayoutManager
        }
    }



}
