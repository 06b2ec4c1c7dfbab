/*
 * Edits one PosPrinter record handed in through the intent: its name, description, active flag,
 * connection type, device address, print mode, paper size and copy count, then saves it, deletes
 * it, or sends a generated sample receipt to it. onCreate reads the record, and initApp builds the
 * spinners and inputs, each of whose listeners writes straight into the shared `row`. validateForm
 * copies the text fields into `row`, checks them, and checks the address against other stored
 * printers before calling save or testPrint back. Database and printing work runs inside doAsync,
 * and results come back through uiThread.
 */
package com.dradalio.posmojo.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.text.method.KeyListener
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.widget.PopupMenu

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.doVibrateLong
import com.dradalio.base.toHumanDateTime
import com.dradalio.base.toast
import com.dradalio.libs.Receipt
import com.dradalio.libs.posprinterservice.BluetoothHelper
import com.dradalio.libs.posprinterservice.PrinterAgent
import com.dradalio.libs.posprinterservice.PrinterConnectionType
import com.dradalio.libs.posprinterservice.TemplateCommand
import com.dradalio.posmojo.R
import com.dradalio.posmojo.sqlite.AppDatabase
import com.dradalio.posmojo.sqlite.pojo.PosPrinter

import io.bloco.faker.Faker

import java.util.Date

import kotlinx.android.synthetic.main.activity_pos_printer_input.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PosPrinterInputActivity : BaseChildAuthActivity() {

    /**
     * Fetched on demand in createSpinnerBluetooth; if it stays null the Bluetooth device list is
     * simply empty.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * The record being edited; spinner listeners, popup selections and validateForm all mutate it
     * in place, and save persists whatever it holds at that moment.
     */
    private lateinit var row: PosPrinter
    /**
     * Indices here double as popup menu item ids, so a clicked item's id indexes straight back
     * into this list; it is replaced each time Bluetooth is chosen.
     */
    private var bluetoothList = arrayListOf<BluetoothDevice>()
    /**
     * Same index-equals-menu-id rule as bluetoothList; cleared and refilled whenever USB is
     * chosen.
     */
    private var usbDeviceList = arrayListOf<UsbDevice>()
    /**
     * Address as loaded, or an empty string when the record had none, for comparison in
     * validateForm.
     */
    private var oldAddress = ""
    private lateinit var appDatabase: AppDatabase
    /**
     * Starts true so the first connection-type callback, caused by restoring the stored type on
     * load, keeps the stored address; onConnectionTypeChange sets it false, so every later switch
     * clears the address.
     */
    var disableReset = true
    /**
     * The address field's original listener, kept so the Ethernet branch can make the field
     * typable again after Bluetooth or USB set it to null; that branch reads it, so it must be
     * assigned before the branch first runs.
     */
    private lateinit var defaultKeyListener: KeyListener


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pos_printer_input)

        // The `!!` throws if the caller did not put a PosPrinter under "object_row".
        row = intent.getParcelableExtra("object_row")!!
        oldAddress = row.address ?: ""

        setTitle(getString(R.string.printer))
        initApp()
    }


    override fun initApp() {
        appDatabase = AppDatabase.getAppDatabase(this)
        createSpinner()

        sw_active.setOnCheckedChangeListener { buttonView, isChecked ->
            row.active = isChecked
        }

        // Set after the listener is attached, so the listener immediately writes the same value
        // back; a null flag shows as inactive.
        sw_active.isChecked = row.active ?: false

        btn_back.setOnClickListener {
            onBackPressed()
        }
        btn_save.setOnClickListener {
            save()
        }

        btn_test_print.setOnClickListener { testPrint() }

        initInput()

        defaultKeyListener = v_address.keyListener
    }


    private fun initInput() {
        v_name.setText(row.name)
        v_desc.setText(row.desc)

        // These two command strings are written into row on every open, replacing any loaded
        // values, and so are saved with the record.
        row.apply {
            commandCashDrawer = "1B,70,00"
            commandCutPaper = "1D,56,42,00"
        }
        v_command_cash_drawer.setText(row.commandCashDrawer)
    }


    /**
     * Runs only after validateForm reports success, which may happen at once or after the
     * background duplicate lookup; a null id means a new record and is inserted, otherwise the
     * existing one is updated.
     */
    private fun save() {
        validateForm { success ->
            if (success) {
                showLoading()

                doAsync {
                    if (row.id == null) {
                        appDatabase.posPrinterDao().insertPrinter(row)
                    } else {
                        appDatabase.posPrinterDao().updatePrinter(row)
                    }

                    uiThread {
                        finishResultOk()
                    }
                }
            }
        }
    }

    /**
     * Sample receipt for test printing: fixed header and footer text plus randomly generated
     * items.
     */
    private fun makeReceipt(): Receipt {
        return Receipt().also {
            //Head
            it.businessName = "ร้านร่ำรวยสุดๆ การค้า"
            it.branchName = "สาขาดาวอังคาร"
            it.phoneNumber = "099999999"
            it.taxId = "3501500000001"
            it.businessAddress = "3075 E Tropicana Ave, Las Vegas, NV 89121 สหรัฐอเมริกา"

            //Data
            it.billNo = "RE2020010100001"
            it.checkoutAt = Date().toHumanDateTime()

            //Foot
            it.footer = "ขอบคุณที่มาอุตหนุน โปรดกลับมาอีกครั้งนะจ๊ะ"

            //ItemList
            it.receiptItems = arrayListOf<Receipt.ReceiptItem>()
            val faker = Faker()
            // (1..4).count() is 4, so exactly four items are generated.
            0.until((1..4).count()).forEach { _ ->
                val price = faker.commerce.price(5, 10000).toDouble()
                val qty = faker.commerce.price(1, 5).toDouble()

                // Amount is price times quantity, e.g. price 20 and qty 3 give 60.
                val item = Receipt.ReceiptItem(
                        name = faker.commerce.productName(),
                        price = price,
                        qty = qty,
                        amount = price * qty
                )
                it.receiptItems.add(item)
            }

            var moneyAmount: Double = 0.0
            // Inside forEach, `it` is the item, not the receipt; a null amount counts as 0, e.g.
            // amounts 60, 150, 25 and 10 sum to 245.
            it.receiptItems.forEach { moneyAmount += (it.amount ?: 0.0) }

            it.moneyAmount = moneyAmount
            // Income and received money equal the total, so the receipt shows no change due.
            it.moneyIncome = it.moneyAmount
            it.moneyReceive = it.moneyAmount

            var sumQty = 0.0
            it.receiptItems.forEach { sumQty += (it.qty ?: 0.0) }

            it.sumQty = sumQty
            // Counts item lines, always 4 here, while sumQty adds their quantities.
            it.sumProduct = it.receiptItems.size
        }
    }

    /**
     * Validation runs first because it copies the form's current values into row, so the test uses
     * unsaved settings without storing them.
     */
    private fun testPrint() {
        val receipt = makeReceipt()

        validateForm { success ->
            if (success) {
                showLoading()
                val printerAgent = PrinterAgent(context = this, mPrinter = row)
                val templateCommand = TemplateCommand(this, appSetting.fontSizePrinting, printerAgent)
                doAsync {
                    // Printing is started only from the template's completion callback; the status
                    // is ignored and only the message is shown.
                    templateCommand.makeReceipt(receipt) {
                        printerAgent.instantPrintJob(function = { resStatus, msg ->
                            uiThread {
                                // Here `it` is the activity given by uiThread, not a receipt item.
                                it.hideLoading()
                                it.toast(msg, 16)
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * The callback gets the overall result; it runs synchronously when the address is unchanged,
     * otherwise later on the UI thread after a background lookup.
     */
    private fun validateForm(function: (success: Boolean) -> Unit) {
        var bValid = true

        // Name is trimmed, written back to the field and to row, and must not be empty.
        v_name.text.toString().trim().also {
            v_name.setText(it)

            if (it == "") {
                bValid = false
                v_name.error = getString(R.string.cannot_be_empty)
            } else {
                v_name.error = null
            }

            row.name = it
        }

        v_desc.text.toString().trim().also {
            v_desc.setText(it)
            row.desc = it
        }

        // Only Ethernet reads the address from typed text; Bluetooth and USB addresses are set
        // into row when a device is picked from the popup.
        if (row.connectionType == PrinterConnectionType.ethernet) {
            v_address.text.toString().trim().also {
                if (it == "") {
                    bValid = false
                    v_address.error = getString(R.string.cannot_be_empty)
                } else {
                    v_address.error = null
                }

                row.address = it
            }
        }


        // The duplicate lookup is skipped when the address matches the one loaded, so
        // re-saving a printer does not match its own row.
        if (oldAddress == (row.address ?: "")) {
            function(bValid)
        } else {
            doAsync {

                val addressExist = checkExistAddress()
                uiThread {
                    if (addressExist) {
                        bValid = false
                        // Marks the address as already used by another stored printer.
                        v_address.error = "ซ้ำ"
                    } else {
                        v_address.error = null
                    }

                    function(bValid)
                }
            }
        }
    }

    /**
     * Must run off the UI thread since it queries the DAO; a null address counts as 0 matches and
     * returns false.
     */
    private fun checkExistAddress(): Boolean {
        val count = row.address?.let {
            appDatabase.posPrinterDao().getAddressCount(it)
        } ?: 0L
        return count > 0L
    }

    /**
     * Deletes the record as loaded and closes with an OK result once the DAO call returns.
     */
    private fun deleteRow() {
        doAsync {
            appDatabase.posPrinterDao().deletePrinter(row)

            uiThread {
                finishResultOk()
            }
        }
    }

    ////// SPINNER EVENT ////////////////////////
    fun onConnectionTypeChange(position: Int) {
        // Positions follow the adapter order: 0 Bluetooth, 1 Ethernet, 2 USB.
        when (position) {
            0 -> {
                createSpinnerBluetooth()
                row.connectionType = PrinterConnectionType.bluetooth
                // Without a key listener the field cannot be typed into; the address comes only
                // from the device popup opened by clicking it.
                v_address.keyListener = null
                v_address.requestFocus()
                address_text_layout.hint = "Address"
                v_bt_printer_name.visibility = View.VISIBLE

                if (!disableReset) {
                    v_address.setText("")
                    row.address = null
                    v_bt_printer_name.text = ""
                }
            }
            1 -> {
                row.connectionType = PrinterConnectionType.ethernet
                v_address.keyListener = defaultKeyListener
                v_address.setSelectAllOnFocus(true)
                address_text_layout.hint = "IP Address"

                v_bt_printer_name.visibility = View.GONE

                // Only the text is cleared; row.address is overwritten from that text at the next
                // validation.
                if (!disableReset) {
                    v_address.setText("")
                }
            }
            2 -> {
                createSpinnerUsb()
                row.connectionType = PrinterConnectionType.usb
                v_address.keyListener = null
                v_address.requestFocus()
                address_text_layout.hint = "Device Name"
                v_bt_printer_name.visibility = View.VISIBLE

                if (!disableReset) {
                    v_address.setText("")
                    row.address = null
                    v_bt_printer_name.text = ""
                }
            }
        }

        disableReset = false
    }


    ///////////////////////////////////////////////////////////
    //////////// Spinner

    private fun createSpinner() {
        // Print mode, paper size and copies are restored from row; connection type restores the
        // type, and its callback then restores the address.
        createSpinnerPrintMode()
        createSpinnerConnectionType()
        createSpinnerPaperSize()
        createSpinnerPrintCopy()
    }


    private fun createSpinnerPrintMode() {
        spinner_print_mode.adapter = ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_dropdown_item, arrayListOf("Graphic", "Text")
        )

        selectSpinnerPrintMode()
        spinner_print_mode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Index 1 maps to "text" and any other to "graphic"; selectSpinnerPrintMode uses
                // the same mapping in reverse.
                if (position == 1) {
                    row.printMode = "text"
                } else {
                    row.printMode = "graphic"
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
                // Another interface callback
            }
        }
    }

    private fun createSpinnerConnectionType() {
        spinner_connection_type.adapter = ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_dropdown_item, arrayListOf("Bluetooth", "Ethernet", "USB")
        )

        selectSpinnerConnectionType()
        spinner_connection_type.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                onConnectionTypeChange(position)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
                // Another interface callback
            }
        }
    }

    private fun createSpinnerBluetooth() {
        bluetoothList.clear()
        if (mBluetoothAdapter == null)
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // An absent adapter yields an empty list, so the popup has no items.
        bluetoothList = mBluetoothAdapter?.let { BluetoothHelper.getBluetoothList(this, it) }
                ?: arrayListOf()

        val popup = PopupMenu(this, v_address)

        bluetoothList.indices.forEach {
            // Item id is the list index and order is index + 1, so the menu keeps list order.
            popup.menu.add(1, it, it + 1, bluetoothList[it].name)
        }

        popup.setOnMenuItemClickListener {
            val id = it.itemId
            selectSpinnerBluetooth(id)
            true
        }

        // Reselects the device whose address equals the stored one, filling the name and address
        // fields; with no match the fields keep their current text.
        initBluetoothValue()

        // Bluetooth and USB both replace this click listener, and the last one built wins, so the
        // type check keeps it inert after switching to Ethernet.
        v_address.setOnClickListener {
            if (row.connectionType == PrinterConnectionType.bluetooth) {
                popup.show()
            }
        }
    }

    private fun initBluetoothValue() {
        bluetoothList.indices.forEach {
            if (bluetoothList[it].address == row.address) {
                selectSpinnerBluetooth(it)
            }
        }
    }


    private fun createSpinnerUsb() {
        // The manager's device map is flattened into usbDeviceList so popup ids can index it.
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList

        usbDeviceList.clear()
        deviceList.forEach {
            val key = it.key
            val deviceItem = it.value

            usbDeviceList.add(deviceItem)
        }

        val popup = PopupMenu(this, v_address)

        usbDeviceList.indices.forEach {
            popup.menu.add(1, it, it + 1, usbDeviceList[it].productName)
        }

        popup.setOnMenuItemClickListener {
            val id = it.itemId
            selectSpinnerUsb(id)
            true
        }

        initUsbValue()

        v_address.setOnClickListener {
            if (row.connectionType == PrinterConnectionType.usb) {
                // With no USB devices attached, the user gets a vibration and a message instead of
                // an empty popup.
                if (popup.menu.size() > 0) {
                    popup.show()
                } else {
                    doVibrateLong()
                    toast("ยังไม่มีการเชื่อมต่อกับอุปกรณ์ USB ใดๆ", 16)
                }
            }
        }

    }

    private fun initUsbValue() {
        if (usbDeviceList.size > 0) {
            usbDeviceList.indices.forEach {
                if (usbDeviceList[it].deviceName == row.address) {
                    selectSpinnerUsb(it)
                }
            }
        } else {
            // With no devices attached, the stored model and address are still shown, so an
            // existing USB setup is not blanked.
            v_bt_printer_name.text = row.printerModel
            v_address.setText(row.address)
        }


    }


    ///////////////////////////////////////////////////////////////////
    //// Menu

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.pos_printer_input, menu)
        return true
    }

    /**
     * Delete is handled here and consumes the event; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_delete -> {
                deleteRow()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

        return true
    }

    /////////// use in spinner ///////////
    private fun createSpinnerPaperSize() {
        // Labels come from paperSizeArray in order, so a spinner position indexes the same array
        // in the listener.
        val data = PosPrinter.paperSizeArray.map { "$it mm" }
        spinner_paper_size.adapter = ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_dropdown_item, data
        )

        selectSpinnerPaperSize()
        spinner_paper_size.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                row.paperSize = PosPrinter.paperSizeArray[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Another interface callback
            }
        }
    }

    private fun createSpinnerPrintCopy() {
        // Same position-to-array rule as the paper size spinner, using printCopyArray.
        val data = PosPrinter.printCopyArray.map { "$it Copy" }
        spinner_print_copy.adapter = ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_dropdown_item, data
        )

        selectSpinnerPrintCopy()
        spinner_print_copy.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                row.printCopy = PosPrinter.printCopyArray[position]
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
                // Another interface callback
            }
        }
    }


    ////////////////////////////////////////////////////////
    //////////// Function Used in Setting and Restore

    private fun selectSpinnerPrintMode() {
        // Anything other than "text", including null, selects Graphic.
        spinner_print_mode.setSelection(if (row.printMode == "text") 1 else 0)
    }

    private fun selectSpinnerConnectionType() {

        // Only Ethernet pre-fills the address field here; Bluetooth and USB fill it when their
        // device lists are built.
        val selectedPos = when (row.connectionType) {
            PrinterConnectionType.bluetooth -> 0
            PrinterConnectionType.ethernet -> 1
            PrinterConnectionType.usb -> 2
            else -> 0
        }

        if (selectedPos == 1) {
            v_address.setText(row.address)
        }

        val selectPos = when (row.connectionType) {
            PrinterConnectionType.bluetooth -> 0
            PrinterConnectionType.ethernet -> 1
            PrinterConnectionType.usb -> 2
            else -> 0
        }

        // This selection triggers onConnectionTypeChange while disableReset is still true, so the
        // stored address is kept; an unknown or null type falls back to Bluetooth.
        spinner_connection_type.setSelection(selectPos)
    }

    private fun selectSpinnerBluetooth(position: Int) {

        // The position comes from the popup built over the current bluetoothList or from
        // initBluetoothValue, so it indexes that same list.
        val selectedDevice = bluetoothList[position]
        v_bt_printer_name.text = selectedDevice.name
        v_address.setText(selectedDevice.address)

        row.printerModel = selectedDevice.name
        row.address = selectedDevice.address
    }

    /**
     * For USB the system device name serves as the stored address and the product name as the
     * model.
     */
    private fun selectSpinnerUsb(position: Int) {
        val selectedDevice = usbDeviceList[position]
        Log.d(getTag(), "Usb Device : $selectedDevice")

        v_bt_printer_name.text = selectedDevice.productName
        v_address.setText(selectedDevice.deviceName)

        row.printerModel = selectedDevice.productName
        row.address = selectedDevice.deviceName
    }

    private fun selectSpinnerPaperSize() {
        // When no entry equals row.paperSize, no selection is set and the spinner stays at its
        // first entry, which its listener then writes into row.
        PosPrinter.paperSizeArray.indices.forEach {
            if (row.paperSize == PosPrinter.paperSizeArray[it])
                spinner_paper_size.setSelection(it)
        }
    }

    private fun selectSpinnerPrintCopy() {
        // Same matching as for paper size, so an unlisted copy count falls back to the first array
        // entry.
        PosPrinter.printCopyArray.indices.forEach {
            if (row.printCopy == PosPrinter.printCopyArray[it])
                spinner_print_copy.setSelection(it)
        }
    }

}
