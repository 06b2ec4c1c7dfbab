/*
 * Robolectric tests for the POS printer settings, the scanner and payment preferences, and the
 * tools screen. printerList walks from MainActivity through Settings to the printer list, and
 * addForm and ethernetForm open and fill the add form. testPrint clicks the test print and returns
 * the bytes the printer side received once the job's trailing bytes arrive. Ethernet tests print
 * to an EthernetPrinterStandIn started by startPrinter and kept in printer, so tearDown can close
 * it. The Bluetooth test instead reads from Robolectric's socket sink on a background thread.
 */
package com.dradalio.posmojo.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.posmojo.R
import com.dradalio.posmojo.Shop
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import printer.EthernetPrinterStandIn
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.BindException
import java.nio.charset.Charset
import java.time.Duration
import java.util.TimeZone
import java.util.UUID

/** Settings -> POS printers (job 46) and the tools screen (job 48). */
@RunWith(RobolectricTestRunner::class)
class PrinterToolsTest {

    /**
     * Set only by startPrinter and closed in tearDown, even when a test fails. It stays null in
     * tests that start no printer.
     */
    private var printer: EthernetPrinterStandIn? = null
    /**
     * The intent of the latest addForm request. The Ethernet test passes it back to the list with
     * receiveResult. Reading it before any addForm call throws, because it is lateinit.
     */
    private lateinit var formRequest: android.content.Intent

    @Before
    fun setUp() = Shop.reset()

    @After
    fun tearDown() {
        printer?.close()
    }

    /** Opens Settings from the drawer, then its printer entry: the printer list. */
    private fun printerList(): PosPrinterActivity {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val settings = Shop.start<SettingsActivity>(Shop.drawer(main, R.id.nav_app_setting)).get()
        val prefs = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        // Clicking the setting_printer preference starts PosPrinterActivity, and the test launches
        // it from the recorded intent.
        prefs.findPreference<Preference>("setting_printer")!!.performClick()
        return Shop.start<PosPrinterActivity>(Shop.nextStarted(settings)).get()
    }

    @Test
    fun scannerMethodChosenInSettingsSwapsTheScanButtonAndPaymentMethodShowsOnlyInBangkok() {
        // The default time zone is JVM-wide, so it is saved here and restored in each finally
        // block. Otherwise it would leak into later tests.
        val zone = TimeZone.getDefault()
        val main = Shop.start<MainActivity>(Shop.open()).get()
        fun settings() = Shop.start<SettingsActivity>(Shop.drawer(main, R.id.nav_app_setting)).get()
        fun prefs(settings: SettingsActivity) = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        try {
            // Under Asia/Bangkok the payment_method preference is visible.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"))
            val settings = settings()
            assertTrue(prefs(settings).findPreference<Preference>("payment_method")!!.isVisible)
            // Setting barcode_scanner_method to "camera" and going back returns RESULT_OK. After
            // that, MainActivity's scan button starts CashierScanBarcodeActivity.
            prefs(settings).findPreference<ListPreference>("barcode_scanner_method")!!.value = "camera"
            settings.findViewById<View>(R.id.btn_back).performClick()
            assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        } finally {
            TimeZone.setDefault(zone)
        }
        main.findViewById<View>(R.id.btn_scan_barcode).performClick()
        assertEquals(CashierScanBarcodeActivity::class.java.name, Shop.nextStarted(main).component!!.className)

        // Under Europe/Berlin the same preference is hidden.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            assertFalse(prefs(settings()).findPreference<Preference>("payment_method")!!.isVisible)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** The add button of the list opens the form; returns it. */
    private fun addForm(list: PosPrinterActivity): PosPrinterInputActivity {
        list.findViewById<View>(R.id.btn_add).performClick()
        val request = shadowOf(list).nextStartedActivityForResult
        // The request is saved in formRequest so the list can receive the form's result later.
        assertEquals(9011, request.requestCode)
        formRequest = request.intent
        return Shop.start<PosPrinterInputActivity>(request.intent).get()
    }

    private fun select(form: Activity, spinner: Int, position: Int) {
        form.findViewById<Spinner>(spinner).setSelection(position)
        // Android delivers a spinner's selection callback by posting it, so idling makes the form
        // react before the next field is set.
        Shop.idle()
    }

    private fun type(form: Activity, field: Int, text: String) = form.findViewById<EditText>(field).setText(text)

    private fun ethernetForm(list: PosPrinterActivity, name: String): PosPrinterInputActivity {
        val form = addForm(list)
        // Position 1 is the connection type this helper uses for Ethernet. A new form starts as
        // Bluetooth.
        select(form, R.id.spinner_connection_type, 1)
        type(form, R.id.v_name, name)
        type(form, R.id.v_address, EthernetPrinterStandIn.ADDRESS)
        return form
    }

    private fun startPrinter(): EthernetPrinterStandIn {
        var standIn: EthernetPrinterStandIn? = null
        // another test run on this machine may hold the port for a moment
        Shop.until { standIn = try { EthernetPrinterStandIn() } catch (e: BindException) { null }; standIn != null }
        // Kept in printer so tearDown can close it.
        return standIn!!.also { printer = it }
    }

    /**
     * testPrint treats these bytes at the end of the received data as the end of a job.
     */
    private val trailer = byteArrayOf(0x1B, 'J'.code.toByte(), 64)

    /**
     * Naive search at each start index from 0 to size - part.size. If part is longer than the
     * array, the range is empty and the result is false; for example size 3 with part size 5 gives
     * 0..-2.
     */
    private fun ByteArray.has(part: ByteArray) = (0..size - part.size).any { i -> part.indices.all { this[i + it] == part[it] } }
    /**
     * Compares only the last part.size bytes, and is false when the array is shorter than part.
     */
    private fun ByteArray.endsWith(part: ByteArray) = size >= part.size && copyOfRange(size - part.size, size).contentEquals(part)

    /** Clicks the test print and waits until [received] holds the whole job, then lets the agent hang up. */
    private fun testPrint(form: Activity, received: () -> ByteArray): ByteArray {
        // Clears older toasts, so the check below sees only the toast from this print.
        ShadowToast.reset()
        form.findViewById<View>(R.id.btn_test_print).performClick()
        Shop.until { received().endsWith(trailer) }
        Shop.until {
            // Each poll advances the main looper by 5 seconds, so delayed work after the job can
            // run and post its toast.
            shadowOf(form.mainLooper).idleFor(Duration.ofSeconds(5))
            ShadowToast.getTextOfLatestToast() != null
        }
        assertEquals("Print OK", ShadowToast.getTextOfLatestToast())
        return received()
    }

    @Test
    fun ethernetPrinterTestPrintsTextAndGraphicOn58mmAndIsSavedToTheList() {
        val standIn = startPrinter()
        val list = printerList()
        val form = ethernetForm(list, "Kitchen")
        select(form, R.id.spinner_paper_size, 1)   // 58 mm
        select(form, R.id.spinner_print_mode, 1)   // Text

        // The receipt number is expected in CP874 bytes, and has needs an exact byte match.
        val cp874 = Charset.forName("CP874")
        val text = testPrint(form) { standIn.received() }
        assertTrue(text.has("RE2020010100001".toByteArray(cp874)))
        // a rule is one 58 mm text line: 42 characters
        assertTrue(text.has(byteArrayOf(10) + "-".repeat(42).toByteArray() + byteArrayOf(10)))
        assertFalse(text.has("-".repeat(43).toByteArray()))

        // Clears the received bytes, so the graphic job is not mixed with the text job.
        standIn.clear()
        select(form, R.id.spinner_print_mode, 0)   // Graphic
        val graphic = testPrint(form) { standIn.received() }
        // bit image rows 385 dots wide (58 mm), no text lines
        assertTrue(graphic.has(byteArrayOf(0x1B, 0x2A, 33, (385 and 0xff).toByte(), 1)))
        assertFalse(graphic.has("RE2020010100001".toByteArray(cp874)))

        form.findViewById<View>(R.id.btn_save).performClick()
        Shop.until { form.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        // Passing formRequest back with RESULT_OK makes the list reload. Its one row then shows
        // the name, the address and "58 mm".
        shadowOf(list).receiveResult(formRequest, Activity.RESULT_OK, null)
        val rows = list.findViewById<RecyclerView>(R.id.recycler_view)
        Shop.until { rows.childCount == 1 }
        val row = rows.getChildAt(0)
        assertEquals("Kitchen", row.findViewById<TextView>(R.id.v_name).text.toString())
        assertEquals(EthernetPrinterStandIn.ADDRESS, row.findViewById<TextView>(R.id.v_address).text.toString())
        assertEquals("58 mm", row.findViewById<TextView>(R.id.v_paper_size).text.toString())
    }

    @Test
    fun formRefusesAnEmptyNameOrAddressAndAnAddressAlreadySaved() {
        val list = printerList()
        val first = ethernetForm(list, "Bar")
        first.findViewById<View>(R.id.btn_save).performClick()
        // "Bar" is saved first with EthernetPrinterStandIn.ADDRESS, so that address already exists
        // for the next form.
        Shop.until { first.isFinishing }

        val form = ethernetForm(list, "")
        type(form, R.id.v_address, "")
        // An empty name and an empty address are both flagged in the same save, and the form stays
        // open.
        form.findViewById<View>(R.id.btn_save).performClick()
        Shop.idle()
        assertNotNull(form.findViewById<EditText>(R.id.v_name).error)
        assertNotNull(form.findViewById<EditText>(R.id.v_address).error)
        assertFalse(form.isFinishing)

        type(form, R.id.v_name, "Bar 2")
        type(form, R.id.v_address, EthernetPrinterStandIn.ADDRESS)
        form.findViewById<View>(R.id.btn_save).performClick()
        // The duplicate-address error is set only after a wait, so this uses Shop.until rather
        // than a single idle. The error is a fixed text.
        Shop.until { form.findViewById<EditText>(R.id.v_address).error != null }
        assertEquals("ซ้ำ", form.findViewById<EditText>(R.id.v_address).error.toString())
        assertFalse(form.isFinishing)
    }

    @Test
    fun bluetoothPrinterIsPickedFromThePairedDevicesAndTestPrintsGraphicOn80mm() {
        // Grants BLUETOOTH_CONNECT, enables the adapter and registers one bonded device named
        // BT-58.
        shadowOf(Shop.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("BT-58")
        shadowOf(adapter).setBondedDevices(setOf(device))
        // the one socket Robolectric hands out: what the app writes comes out of its sink
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
        val sink = shadowOf(socket).outputStreamSink
        val out = ByteArrayOutputStream()
        // Drains the sink into out until it reports end of stream (n < 0) or throws IOException.
        // Writes lock out because testPrint reads it from the test thread. The thread is a daemon,
        // so it does not keep the JVM running.
        Thread {
            val buffer = ByteArray(4096)
            try {
                while (true) {
                    val n = sink.read(buffer)
                    if (n < 0) break
                    synchronized(out) { out.write(buffer, 0, n) }
                }
            } catch (e: IOException) {
            }
        }.apply { isDaemon = true }.start()

        val form = addForm(printerList())   // a new printer starts as Bluetooth, 80 mm, graphic
        type(form, R.id.v_name, "Counter")
        // Tapping the address field shows a popup listing the bonded devices. findList digs its
        // ListView out of the popup's views.
        form.findViewById<View>(R.id.v_address).performClick()
        val popup = shadowOf(Shop.app).latestPopupWindow
        assertTrue(popup.isShowing)
        val devices = findList(popup.contentView)!!
        assertEquals(1, devices.adapter.count)
        // Picking the only entry fills the address with the device's MAC and shows its name.
        devices.performItemClick(devices.adapter.getView(0, null, devices), 0, 0)
        Shop.idle()
        assertEquals("00:11:22:33:44:55", form.findViewById<EditText>(R.id.v_address).text.toString())
        assertEquals("BT-58", form.findViewById<TextView>(R.id.v_bt_printer_name).text.toString())

        val bytes = testPrint(form) { synchronized(out) { out.toByteArray() } }
        // The 80 mm graphic rows: 528 and 0xff = 16 with high byte 2 gives 2*256 + 16 = 528.
        assertTrue(bytes.has(byteArrayOf(0x1B, 0x2A, 33, (528 and 0xff).toByte(), 2)))
    }

    /**
     * Depth-first search in child order that returns the first ListView found, or null when there
     * is none.
     */
    private fun findList(view: View): ListView? {
        if (view is ListView) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findList(view.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun toolsRendersTheTypedTextToABitmapPreview() {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val intent = Shop.drawer(main, R.id.nav_tools)
        // The drawer's nav_tools item must target ToolsActivity.
        assertEquals(ToolsActivity::class.java.name, intent.component!!.className)
        val tools = Shop.start<ToolsActivity>(intent).get()
        tools.findViewById<EditText>(R.id.v_text).setText("Hello POS")
        tools.findViewById<View>(R.id.btn_print).performClick()
        val image = tools.findViewById<ImageView>(R.id.v_image)
        Shop.until { image.drawable is BitmapDrawable }
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        // The preview bitmap is 385 pixels wide, the same number as the 58 mm bit image rows
        // above.
        assertEquals(385, bitmap.width)
        // Counts pixels whose red channel is below 128 as dark. More than 20 dark pixels means
        // text was actually drawn.
        val dark = (0 until bitmap.height).sumOf { y -> (0 until bitmap.width).count { x -> Color.red(bitmap.getPixel(x, y)) < 128 } }
        assertTrue(dark > 20)
        assertEquals("OK", ShadowToast.getTextOfLatestToast())
    }
}
