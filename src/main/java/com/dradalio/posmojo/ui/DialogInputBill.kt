/*
 * Presents an AlertDialog for editing a bill's customer name, colour and description and, in
 * restaurant or bistro cashier mode, its dining table, then hands the edited BillRow to a callback
 * when OK is pressed. show() must run first: it sets up the services, stores the setting and bill,
 * and fills the form. OK runs formValidate, which copies the form into billRow and, for a real
 * table, checks open bills so no two bills share one table. QR scans start through the commander,
 * and their result comes back through onQrCodeScanned.
 */
package com.dradalio.posmojo.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import androidx.fragment.app.FragmentActivity
import com.google.android.material.textfield.TextInputEditText
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import com.dradalio.base.doVibrateLong
import com.dradalio.base.toast
import com.dradalio.libs.MojoListAdapter
import com.dradalio.libs.getBackgroundColorCode
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.CustomerService
import com.dradalio.posmojo.firebase.DiningTableService
import com.dradalio.posmojo.firebase.pojo.BillRow
import com.dradalio.posmojo.firebase.pojo.DiningTable
import com.dradalio.posmojo.service.AppSetting
import com.dradalio.posmojo.statics.CashierMode
import org.jetbrains.anko.backgroundColor

/**
 * The instance and its layout are built once in init and can be shown again for other bills. The
 * caller must forward scan results from scanQrCodeCustomer to onQrCodeScanned.
 */
class DialogInputBill(var context: FragmentActivity, var commander: DialogInputBillCommander) {

    /**
     * These are set in show(), so any method that uses them before show() fails on an
     * uninitialised lateinit.
     */
    private lateinit var mCustomerService: CustomerService
    private lateinit var mDiningTableService: DiningTableService
    private lateinit var mBillService: BillService
    private lateinit var appSetting: AppSetting

    private var thisView: View
    private val thisDialog: AlertDialog
    lateinit var billRow: BillRow
    /**
     * Holds the spinner items in spinner order, so a spinner position indexes straight into this
     * list.
     */
    var diningTableList = arrayListOf<MojoListAdapter.AdapterItem>()

    init {
        thisDialog = AlertDialog.Builder(context).create()
        thisView = thisDialog.layoutInflater.inflate(R.layout.dialog_bill_input, null)
        thisDialog.setView(thisView)
        // The neutral button acts as cancel: it only dismisses, so billRow is never handed to the
        // caller.
        thisDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.cancel), DialogInterface.OnClickListener { dialogBox, i -> dialogBox.dismiss() })
        // The empty listener only makes the OK button exist; show() replaces its click handler, so
        // the dialog does not close by itself.
        thisDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), DialogInterface.OnClickListener { dialogBox, i -> })
        bindingButton()
    }

    private fun bindingButton() {
        thisView.findViewById<Button>(R.id.btn_color).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Hides the soft keyboard that the name field may have opened, so it does not
                // cover the colour picker.
                val view = thisDialog.window?.currentFocus
                if (view != null) {
                    val imm: InputMethodManager? = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm!!.hideSoftInputFromWindow(view.windowToken, 0)
                }
                pickColor(this@DialogInputBill)
            }
        })

        // Scanning is left to the commander; the scanned code comes back through onQrCodeScanned.
        thisView.findViewById<ImageButton>(R.id.btn_scan_qr_code_customer).setOnClickListener { commander.scanQrCodeCustomer() }

    }

    fun show(bill: BillRow, setting: AppSetting, function: (billRow: BillRow) -> Unit) {
        appSetting = setting
        mCustomerService = CustomerService()
        // Table and bill services are created once per dialog and keep the first businessId and
        // branchId. A new CustomerService is made on every call.
        if (!::mDiningTableService.isInitialized) {
            mDiningTableService = DiningTableService(appSetting.businessId, appSetting.branchId)
        }
        if (!::mBillService.isInitialized) {
            mBillService = BillService(appSetting.businessId, appSetting.branchId)
        }
        billRow = bill
        thisDialog.show()

        // AlertDialog.getButton only returns a button after show(). Setting the handler on the
        // view keeps the dialog open when validation fails.
        thisDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Validation may finish later, inside a bill query, so dismissal and the callback
                // happen only inside this callback.
                formValidate { bValid ->
                    if (bValid) {
                        thisDialog.dismiss()
                        function(billRow)
                    }
                }
            }
        })
        // Runs after show() so the views are on screen when they are filled.
        initForm()
    }

    private fun initForm() {
        val customerName: String? = billRow.data.customer_name
        // billColorInt must be non-null here; the !! throws otherwise.
        thisView.findViewById<Button>(R.id.btn_color).backgroundColor = billRow.data.billColorInt!!
        thisView.findViewById<TextInputEditText>(R.id.v_name).setText(customerName)
        // Puts the cursor after the last character; a null name puts it at 0.
        thisView.findViewById<TextInputEditText>(R.id.v_name).setSelection(customerName?.length ?: 0)
        thisView.findViewById<TextInputEditText>(R.id.v_name).requestFocus()
        thisView.findViewById<TextInputEditText>(R.id.v_desc).setText(billRow.data.bill_desc ?: "")
        if (appSetting.branchCashierMode in arrayListOf(CashierMode.restaurant, CashierMode.bistro)) {
            thisView.findViewById<Spinner>(R.id.spn_table).visibility = View.VISIBLE
            initDiningTable()
        } else {
            // Other cashier modes keep no table, so any table set on the bill earlier is cleared
            // here.
            billRow.data.dining_table_id = null
            billRow.data.dining_table_name = null
            thisView.findViewById<Spinner>(R.id.spn_table).visibility = View.GONE
        }
    }

    private fun initDiningTable() {
        // Collects the table ids held by open bills, then builds the spinner list from all tables.
        mBillService.findAllNew { billRowList ->
            // table ids held by open bills
            val useTableList = arrayListOf<String>()
            for (bill in billRowList) {
                if (bill.data.dining_table_id?.let { !(billRow.data.dining_table_id != bill.id) } == true) continue
                // Bills without a table add nothing.
                val diningTableId = bill.data.dining_table_id ?: continue
                useTableList += diningTableId
            }

            // Take-home and wait-table always come first, so take-home is position 0 and
            // wait-table is position 1, followed by the branch's tables in the order returned.
            mDiningTableService.findAll { diningTableRowList ->
                diningTableList = (arrayListOf(
                        MojoListAdapter.AdapterItem(DiningTable.IdMain.take_home.name, DiningTable.IdMain.take_home.getString(context)),
                        MojoListAdapter.AdapterItem(DiningTable.IdMain.wait_table.name, DiningTable.IdMain.wait_table.getString(context))
                ) + diningTableRowList.map {
                    val usedTableId = useTableList.firstOrNull { table -> table == it.id }
                    // A table held by an open bill is disabled unless it is this bill's own table,
                    // so the current choice can still be picked.
                    if (usedTableId != null && it.id != billRow.data.dining_table_id) {
                        MojoListAdapter.AdapterItem(it.id
                                ?: "", it.data.name ?: "", false)
                    } else {
                        MojoListAdapter.AdapterItem(it.id ?: "", it.data.name ?: "", true)
                    }
                }) as ArrayList<MojoListAdapter.AdapterItem>

                val adapter = MojoListAdapter(context, diningTableList)
                thisView.findViewById<Spinner>(R.id.spn_table).adapter = adapter
                var selectItem = diningTableList.firstOrNull { it.id == billRow.data.dining_table_id }
                thisView.findViewById<Spinner>(R.id.spn_table).setSelection(diningTableList.indexOf(selectItem))


                // The listener is set after setSelection, so the first selection made in code does
                // not send the user a warning.
                thisView.findViewById<Spinner>(R.id.spn_table).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                        val item = diningTableList[position]
                        // A disabled table is refused: the device vibrates, a toast appears, and
                        // the spinner goes back to this bill's table, or to position 0 (take-home)
                        // if it has none.
                        if (!item.enable) {
                            context.doVibrateLong()
                            context.toast("ไม่สามารถเลือกได้", 16)
                            var item = diningTableList.firstOrNull { d -> d.id == billRow.data.dining_table_id }
                            when (item) {
                                null -> thisView.findViewById<Spinner>(R.id.spn_table).setSelection(0)
                                else -> thisView.findViewById<Spinner>(R.id.spn_table).setSelection(diningTableList.indexOf(item))
                            }
                            return
                        }
                        // Only an enabled choice reaches billRow; the item's id and text become
                        // the table id and name.
                        billRow.data.dining_table_id = item.id
                        billRow.data.dining_table_name = item.text
                    }

                    override fun onNothingSelected(p0: AdapterView<*>?) {
                    }
                }
            }
        }


    }

    /**
     * Copies the name, button colour and description into billRow before any check. A rejected
     * table still leaves these fields updated.
     */
    fun formValidate(function: (bValid: Boolean) -> Unit) {
        var bValid = true
        billRow.data.customer_name = thisView.findViewById<TextInputEditText>(R.id.v_name).text.toString()
        billRow.data.bill_color = thisView.findViewById<Button>(R.id.btn_color).getBackgroundColorCode()
        billRow.data.bill_desc = thisView.findViewById<TextInputEditText>(R.id.v_desc).text.toString()
        // Outside restaurant and bistro there is no table to check, so the form is valid right
        // away.
        if (appSetting.branchCashierMode !in arrayListOf(CashierMode.bistro, CashierMode.restaurant)) {
            function(bValid)
            return
        } else {
            // Take-home and wait_table skip the duplicate check. Every other id is
            // checked against open bills.
            if (billRow.data.dining_table_id == DiningTable.IdMain.take_home.name ||
                    billRow.data.dining_table_id == DiningTable.IdMain.wait_table.name) {
                function(bValid)
            } else {
                // The check re-reads open bills, so a table taken after the spinner was filled is
                // still caught.
                checkTableIsAvailable(billRow.data.dining_table_id) { bCheck ->
                    if (!bCheck) bValid = false
                    function(bValid)
                }
            }

        }
    }

    /**
     * Looks at the first open bill whose table id equals diningTableId. The result is true if
     * there is none or if that bill is this one. It is false, with a vibration and a toast, if it
     * belongs to another bill.
     */
    private fun checkTableIsAvailable(diningTableId: String?, function: (bValid: Boolean) -> Unit) {
        mBillService.findAllNew { billRowList ->
            function(billRowList.map { it.id to it.data.dining_table_id }
                    .firstOrNull { diningTableId == it.second }
                    ?.let {
                        return@let if (it.first != billRow.id) {
                            context.doVibrateLong()
                            context.toast("ไม่สามารถจัดโต๊ะซ้ำได้", 16)
                            false
                        } else {
                            true
                        }
                    }
                    ?: true)
        }
    }

    /**
     * The chosen colour is only painted onto the colour button; formValidate later reads it back
     * from the button into bill_color.
     */
    private fun pickColor(dialogInputQueue: DialogInputBill) {
        val dialog = ColorPickerDialog
                .newBuilder()
                .setAllowCustom(true)
                .setDialogTitle(R.string.choose_color)
                .setCustomButtonText(R.string.choose_color)
                .setSelectedButtonText(R.string.choose_color)
                .setPresetsButtonText(R.string.choose_color)
                .setDialogId(0)
                .create()

        dialog.setColorPickerDialogListener(object : ColorPickerDialogListener {
            override fun onColorSelected(dialogId: Int, color: Int) {
                thisView.findViewById<Button>(R.id.btn_color).backgroundColor = color
            }

            override fun onDialogDismissed(dialogId: Int) {}
        })
        // The picker is a fragment, so it is shown through the activity's support fragment
        // manager.
        dialog.show(context.supportFragmentManager, "ColorPicker")
    }

    fun onQrCodeScanned(code: String) {
        // The user id is the text after the last underscore; for example, "abc_123" looks up
        // "123", and a code with no underscore is used whole.
        mCustomerService.findByPointzUserId(appSetting.businessId, appSetting.branchId, code.split("_").last()) { mErrorCode, mErrorDesc, customerRow ->
            if (customerRow == null) return@findByPointzUserId
            billRow.data.customer_name = customerRow.data.name
            billRow.data.user_id_customer = customerRow.id

            // Only the name is shown in the form; the customer id is kept on billRow alone.
            // formValidate later overwrites customer_name with the text in this field.
            thisView.findViewById<TextInputEditText>(R.id.v_name).setText(billRow.data.customer_name)
        }
    }
}
