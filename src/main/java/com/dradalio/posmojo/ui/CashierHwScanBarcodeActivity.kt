/*
 * Runs a cashier screen where a hardware barcode scanner types digits into an input field, and
 * Enter looks the code up among the branch's loaded products and adds one unit of the match to the
 * current bill. After login succeeds, a BillManager is created and loadBill fetches the bill
 * holder and then all products, after which updateUi redraws the title, logo, totals and item list
 * from billHolder. Item edits and deletions come back through the ParentWorker callbacks, and each
 * ends by refreshing the UI. Leaving or checking out first syncs the bill, and the checkout result
 * returns through onActivityResult as a dialog with an optional sound.
 */
package com.dradalio.posmojo.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.pedant.SweetAlert.SweetAlertDialog

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.doVibrateLong
import com.dradalio.base.doVibrateShort
import com.dradalio.base.formatCurrency
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextView
import com.dradalio.base.toHmsInt
import com.dradalio.base.toast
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

import kotlinx.android.synthetic.main.activity_hw_scan_barcode.*
import kotlinx.android.synthetic.main.item_bill_item_linear.view.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.uiThread

/**
 * Serves as the parent for both dialog contracts; the commanders built in initDialog receive this
 * activity so the dialogs can call back into it.
 */
class CashierHwScanBarcodeActivity : BaseChildAuthActivity(), BillItemModifyContract.ParentWorker, DialogInputBillContract.ParentWorker {

    private var mBillService: BillService? = null
    internal lateinit var mProductService: ProductService
    /**
     * Assigned only after login, so syncAndFinish and startCheckOutActivity check isInitialized,
     * since back or home can be pressed before that.
     */
    internal lateinit var mBillManager: BillManager
    internal lateinit var mDialogInputBill: DialogInputBill
    private lateinit var dialogInputBillCommander: DialogInputBillCommander
    private lateinit var billItemCommander: BillItemCommander
    private lateinit var dialogBillItem: DialogBillItem

    /**
     * Replaced as a whole by loadBill; addProduct searches it by barcode, so a scan made before
     * loading finishes finds nothing and plays the miss sound.
     */
    var productRows = arrayListOf<ProductRow>()

    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter
    /**
     * The four players are created in initBeepSound and released and nulled in onDestroy; every
     * start uses a safe call, so a player that MediaPlayer.create could not build is simply
     * silent.
     */
    internal var beepOk: MediaPlayer? = null
    internal var beepMiss: MediaPlayer? = null
    private var cashierSound: MediaPlayer? = null
    private var wrongSound: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hw_scan_barcode)
        // Runs before the login state is known; it sets up services, sounds, the key listener and
        // dialogs, which need appSetting but not the user.
        initApp()
        // Work that needs currentUserRow waits for a logged-in state, and the buttons get their
        // listeners only here, so they cannot act before mBillManager exists.
        this.setOnLoginStateChanged { isLoggedIn ->
            if (isLoggedIn) {
                initApp2()
                // Must be assigned before loadBill, which calls into mBillManager.
                mBillManager = BillManager(this, currentUserRow, appSetting)
                loadBill()

                find<Button>(R.id.btn_back).setOnClickListener {
                    syncAndFinish()
                }
                find<Button>(R.id.btn_check_out).setOnClickListener {
                    startCheckOutActivity()
                }
            }
        }
    }


    override fun initApp() {
        supportActionBar?.subtitle = getString(R.string.scan_barcode)
        mBillService = BillService(appSetting.businessId, appSetting.branchId)
        mProductService = ProductService(appSetting.businessId, appSetting.branchId)
        initBeepSound()
        initCodeInput()
        initDialog()
    }

    internal fun initApp2() {
        initRecycleView()

        // The indicator colour shows whether this device is in other-branch mode for the current
        // user.
        if (appSetting.isOnOtherBranchMode(currentUserRow?.id)) {
            v_device_indicator.background = getDrawable(R.color.indicator_officer_device)
        } else {
            v_device_indicator.background = getDrawable(R.color.indicator_my_device)
        }

        // A long press on the action bar opens the bill editor, which returns true to consume the
        // gesture.
        window.findViewById<View>(R.id.action_bar).setOnLongClickListener {
            editBill()
            true
        }
    }

    internal fun loadBill() {
        showLoading()
        // Products are fetched only after the bill holder has loaded, so updateUi, which
        // dereferences billHolder with !!, runs with both ready and the loading indicator hides
        // once.
        mBillManager.loadBillHolder {
            mProductService.findAll { rows ->
                hideLoading()
                productRows = rows
                updateUi()
            }
        }
    }

    private fun initDialog() {
        dialogInputBillCommander = DialogInputBillCommander(this)
        mDialogInputBill = DialogInputBill(this, dialogInputBillCommander)

        billItemCommander = BillItemCommander(this)
        dialogBillItem = DialogBillItem(this, appSetting.branchCurrency, billItemCommander)
    }

    fun editItem(item: BillItemRow) {
        dialogBillItem.show(item) { retItem ->
            updateNormalBillItem(item, retItem)
        }
    }

    /**
     * Syncs first so the dialog edits the current bill; after the save completes, loadBill
     * refetches both the bill and the product list.
     */
    private fun editBill() {
        showLoading()
        mBillManager.syncBill { _, _ ->
            hideLoading()
            mBillManager.billHolder?.let {
                mDialogInputBill.show(it.billRow, appSetting) { billRow ->
                    mBillManager.saveBill(billRow) {
                        loadBill()
                    }
                }
            }
        }
    }

    /**
     * A linear search runs off the main thread; if two products share a barcode, find returns the
     * first in productRows order, and a null code or no match plays the miss beep.
     */
    private fun addProduct(code: String?) {
        doAsync {
            val row = code?.let { barcode -> productRows.find { it.data.barcode == barcode } }
            if (row != null) {
                // The bill change and redraw are posted to the UI thread, while the ok beep starts
                // right away on the background thread, so the sound may come before the item
                // shows.
                uiThread {
                    addItem(row)
                    updateUi()
                }

                beepOk?.start()
            } else {
                beepMiss?.start()
            }
        }
    }

    /**
     * The new row has a null id, which deleteBillItem reads as never saved, and a quantity of 1.0;
     * price and cost are each copied twice from the product.
     */
    internal fun addItem(productRow: ProductRow) {
        val billRow = mBillManager.billHolder?.billRow
        val row = BillItemRow(
                null,
            BillItem(
                billRow?.id,
                productRow.id,
                productRow.data.name,
                productRow.data.ingredients,
                BillItemState.new_,
                productRow.data.stock_count,
                1.0,
                productRow.data.price,
                productRow.data.price,
                productRow.data.cost,
                productRow.data.cost,
                0.0,
                Date(),
                null,
                "",
                productRow.data.image_url,
                Date().toHmsInt(),
                productRow.data.wholesale_enable,
                productRow.data.price_q
            )
        )
        // Throws if the holder is missing; a match in addProduct requires productRows to be
        // filled, which loadBill does only after loadBillHolder has called back.
        mBillManager.billHolder!!.addItem(row)
    }


    /**
     * Needs billHolder and its billColorInt to be non-null. For example, three item rows with a
     * bill qty of 5.0 show the row count 3 and 5.0 formatted by toForTextView, and a null qty
     * shows as 0.
     */
    fun updateUi() {
        title = mBillManager.billHolder!!.billRow.data.customer_name
        supportActionBar?.let {
            val marker = DrawableMarker(baseContext)
            val imageBmp = marker.getDrawableCustomerBitmap(mBillManager.billHolder!!.billRow.data.billColorInt!!, 40)
            it.setLogo(BitmapDrawable(resources, imageBmp))
        }

        mBillManager.billHolder?.let {
            v_amount.text = it.billRow.data.money_amount.formatCurrencyWithSuffix(appSetting.branchCurrency)
            v_bill_summary.text = "${it.billItemRows.size.toString()} ${getString(R.string.kinds_of_products)} (${(it.billRow.data.qty ?: 0.0).toForTextView()} ${getString(R.string.pieces)})"

            // The adapter gets the holder's own list, not a copy.
            mRecycleViewAdapter.updateData(it.billItemRows)
        }
    }




    // <editor-fold desc="Other1">
    private fun initBeepSound() {
        beepOk = MediaPlayer.create(this, R.raw.beep_ok)
        beepMiss = MediaPlayer.create(this, R.raw.beep_miss)

        cashierSound = MediaPlayer.create(this, R.raw.cashier)
        wrongSound = MediaPlayer.create(this, R.raw.wrong2)
    }

    internal fun syncAndFinish() {
        showLoading()
        // Without a manager nothing is synced, so the screen stays open and only a short error
        // toast is shown.
        if (::mBillManager.isInitialized) {
            mBillManager.syncBill { _, _ ->
                hideLoading()
                finishResultOk()
            }
        } else {
            hideLoading()
            Toast.makeText(this, "เกิดข้อผิดพลาด" , Toast.LENGTH_SHORT).show()
        }
    }

    internal fun startCheckOutActivity() {
        if (::mBillManager.isInitialized) {
            // A null or non-positive quantity blocks checkout: qty 0.0 vibrates and toasts, while
            // qty 1.0 goes on to sync.
            if ((mBillManager.billHolder?.billRow?.data?.qty ?: 0.0) <= 0.0) {
                doVibrateLong()
                toast("ยังไม่มียอดซื้อ", 16)
                return
            }

            showLoading()
            // CheckoutActivity is started only after the sync callback returns, under
            // CHECKOUT_ACTIVITY so onActivityResult can recognise its result.
            mBillManager.syncBill { _, _ ->
                hideLoading()
                startActivityForResult(Intent(this, CheckoutActivity::class.java), RequestCode.CHECKOUT_ACTIVITY)
            }
        }
    }

    /**
     * CHECKOUT_ACTIVITY must match the request code in startCheckOutActivity. Without "result_message" no
     * dialog or sound is shown. A missing "result_pay" counts as a failed payment and shows the
     * warning.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.CHECKOUT_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                val resultMessage = data?.getStringExtra("result_message")
                val paySuccess = data?.getBooleanExtra("result_pay", false) ?: false

                if (resultMessage !=null) {

                    val pDialog: SweetAlertDialog = if (paySuccess) SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText(getString(R.string.awesome))
                    .setContentText(resultMessage) else SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.oops))
                        .setContentText(resultMessage)
                    pDialog.show()

                    // The dialog always shows when a message is present; only the sound depends on
                    // the paySoundOn setting.
                    if (appSetting.paySoundOn)
                        if (paySuccess) cashierSound?.start() else wrongSound?.start()

                    // The dialog dismisses itself 5000 ms after it is shown.
                    Handler().postDelayed({
                        pDialog.dismissWithAnimation()
                    }, 5000)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // </editor-fold>

    // <editor-fold desc="Input Keypad">
    private fun initCodeInput() {
        // Only key-up events are handled; key-down events fall through to return false, so the
        // field still gets each digit's down event and the digits build up the code.
        v_barcode_input.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {

                // Handle keys on release; digits are consumed, enter submits the code
                if (event.action == KeyEvent.ACTION_UP) {
                    val keycodestr = when (keyCode) {
                        KeyEvent.KEYCODE_ENTER -> "enter"
                        KeyEvent.KEYCODE_0 -> "0"
                        KeyEvent.KEYCODE_1 -> "1"
                        KeyEvent.KEYCODE_2 -> "2"
                        KeyEvent.KEYCODE_3 -> "3"
                        KeyEvent.KEYCODE_4 -> "4"
                        KeyEvent.KEYCODE_5 -> "5"
                        KeyEvent.KEYCODE_6 -> "6"
                        KeyEvent.KEYCODE_7 -> "7"
                        KeyEvent.KEYCODE_8 -> "8"
                        KeyEvent.KEYCODE_9 -> "9"
                        else -> ""
                    }

                    when (keycodestr) {
                        "0", "1", "2", "3", "4", "5", "6","7","8","9" -> {
                            Log.d(this@CashierHwScanBarcodeActivity.getTag(), "keycode $keyCode")
                            return true
                        }
                        "enter" -> {
                            Log.d(this@CashierHwScanBarcodeActivity.getTag(), "keycode $keyCode")
                            // The Enter key's down event has already reached the field, and on
                            // release the whole text is submitted.
                            onEnterCode()
                            return true
                        }
                        else -> Log.d(this@CashierHwScanBarcodeActivity.getTag(), "keycode $keyCode")
                    }
                }

                // Key-down events and keys other than digits and Enter are left to the field's
                // default handling.
                return false
            }
        })
    }

    /**
     * The text is read into addProduct before the field is cleared, so the next scan starts from
     * an empty field.
     */
    private fun onEnterCode() {
        addProduct(v_barcode_input.text.toString())
        v_barcode_input.setText("")
    }

    // </editor-fold>

    // <editor-fold desc="OVERRIDE">
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The home arrow follows the same sync-then-finish path as the back key.
            android.R.id.home -> {
                syncAndFinish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * super is not called, so the screen closes only through finishResultOk after a sync succeeds.
     */
    override fun onBackPressed() {
        syncAndFinish()
    }

    override fun onDestroy() {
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

    // </editor-fold>

    private fun initRecycleView() {
        // Inflation uses baseContext; a fixed size and disabled nested scrolling suit the list
        // inside its parent layout.
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)
        recycler_view.apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context)
            adapter = mRecycleViewAdapter
        }
    }

    /**
     * Inner class so rows can reach appSetting for currency formatting and editItem for clicks.
     */
    inner class MyRecycleViewAdapter(val context: Context) : RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {
        var dataSet = arrayListOf<BillItemRow>()

        /**
         * The whole list is swapped and redrawn; no item-level change notifications are sent.
         */
        fun updateData(rows: ArrayList<BillItemRow>) {
            dataSet = rows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ListViewHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_bill_item_linear, viewGroup, false)
            return ListViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(viewHolder: ListViewHolder, i: Int) {
            viewHolder.bindView(i)
        }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {

            fun bindView(position: Int) {
                val row = dataSet[position]
                // A null image_url is passed as an empty string, and img_box is shown as the
                // placeholder.
                GlideApp.with(applicationContext).load(row.data.image_url ?: "").placeholder(R.drawable.img_box).into(rowView.v_product_image)
                rowView.v_name.text = row.data.product_name
                // Needs a non-null qty; shows unit price times quantity, with the row amount on
                // the next line.
                rowView.v_price_qty.text = String.format("%s x %s", row.data.price.formatCurrency(appSetting.branchCurrency), row.data.qty!!.toForTextView())
                rowView.v_amount.text = row.data.amount.formatCurrencyWithSuffix(appSetting.branchCurrency)
                // A click opens the item dialog, and its result reaches updateNormalBillItem
                // through editItem.
                rowView.setOnClickListener {
                    editItem(row)
                }
            }
        }
    }


    // <editor-fold desc="CALLBACK">
    override fun updateNormalBillItem(billItemRowOld: BillItemRow, billItemRowNew: BillItemRow) {
        doVibrateShort()
        showLoading()
        // The UI redraws only after BillManager reports that the update is done.
        mBillManager.currentBillUpdateItem(billItemRowOld, billItemRowNew) {
            hideLoading()
            updateUi()
        }
    }

    override fun deleteBillItem(billItemRow: BillItemRow) {
        showLoading()
        // The row is removed locally first; an item with a null id, such as one just added by
        // addItem, needs no sync, while a saved item is synced before the redraw.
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

    // </editor-fold>

}
