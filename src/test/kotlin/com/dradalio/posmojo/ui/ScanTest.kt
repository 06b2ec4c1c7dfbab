/*
 * Drives the barcode paths of the cashier through Robolectric: a product with a known EAN-13 is
 * saved first, then each test reaches a scan screen and checks the bill or the result the screen
 * returns. The camera paths push a made-up NV21 frame into the preview callback of the Camera that
 * the screen's CameraSource opened, which is found by reflection after the preview surface is
 * created. The keyboard-like path types digits as key events into the input field. Shop.reset and
 * a single registered back camera in setUp give each test the same start.
 */
package com.dradalio.posmojo.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.libs.CameraSource
import com.dradalio.posmojo.R
import com.dradalio.posmojo.Shop
import com.dradalio.posmojo.firebase.ProductService
import com.dradalio.posmojo.firebase.answer
import com.dradalio.posmojo.firebase.pojo.Product
import com.dradalio.posmojo.firebase.pojo.ProductRow
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.EAN13Writer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera

/** Adding items by barcode: the camera (jobs 9 and the general scanner) and a keyboard-like scanner (job 10). */
@RunWith(RobolectricTestRunner::class)
class ScanTest {

    /**
     * Serves both as the saved product's barcode and as what the camera or scanner reads, so it
     * must stay a valid EAN-13 that EAN13Writer can encode.
     */
    private val code = "5901234123457"

    @Before
    fun setUp() {
        Shop.reset()
        // Clearing first keeps camera registrations from piling up across tests; exactly one
        // back-facing camera is then registered, so the screens find a camera to open.
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    }

    /** Opens the shop with one product carrying [code] and returns the cashier. */
    private fun cashierWithProduct(): ActivityController<MainActivity> {
        val mainIntent = Shop.open()
        val setting = Shop.appSetting
        // Blocks until the save callback fires, so the product is stored before the cashier starts
        // and loads it.
        answer<ProductRow> { done ->
            ProductService(setting.businessId, setting.branchId)
                .save(ProductRow(null, Product(name = "Cola", price = 15.0, cost = 10.0, barcode = code, stock_count = 50.0))) { done(it) }
        }
        return Shop.start(mainIntent)
    }

    /**
     * The tests read the summary's leading number as the count of bill lines, as in "1 " after one
     * product, and a "(2 " part as two pieces.
     */
    private fun summary(a: Activity) = a.findViewById<TextView>(R.id.v_bill_summary).text.toString()

    /** The preview surface appears (the camera starts) and the camera sees an EAN-13 of [value]. */
    private fun showBarcode(a: Activity, value: String) {
        val holder = shadowOf(a.findViewById<SurfaceView>(R.id.v_camera_preview)).fakeSurfaceHolder
        // Firing surfaceCreated is what makes the screen start its camera; the loop runs over a
        // copy of the callback list, so a callback that changes the list does not disturb it.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // the camera the activity's CameraSource opened
        val source = a.javaClass.declaredFields.first { it.type == CameraSource::class.java }.apply { isAccessible = true }.get(a)
        val camera = CameraSource::class.java.declaredFields.first { it.type == Camera::class.java }.apply { isAccessible = true }.get(source) as Camera
        assertTrue(shadowOf(camera).isPreviewing)
        // The frame is built at the camera's actual preview size, so the decoder sees a full frame
        // of the size it expects.
        val size = camera.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(nv21(value, size.width, size.height))
    }

    /** An NV21 frame of a white page with a black EAN-13 bar code in its middle. */
    private fun nv21(value: String, width: Int, height: Int): ByteArray {
        // The bars are asked for at three quarters of the width and half the height; for a 640x480
        // preview that is 480x240, which the next lines centre at left 80 and top 120.
        val bars = EAN13Writer().encode(value, BarcodeFormat.EAN_13, width * 3 / 4, height / 2)
        // NV21 is a width*height luma plane followed by half as many bytes of interleaved chroma,
        // so 640x480 gives 460800 bytes; luma 0xE0 makes a light page and chroma 0x80 leaves it
        // uncoloured.
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 0xE0.toByte() else 0x80.toByte() }
        val left = (width - bars.width) / 2
        val top = (height - bars.height) / 2
        for (y in 0 until bars.height) for (x in 0 until bars.width) {
            // Only luma bytes are darkened, indexed row by row with a stride of width; chroma
            // stays neutral.
            if (bars[x, y]) frame[(top + y) * width + left + x] = 0x10
        }
        return frame
    }

    @Test
    fun cameraScanOfAProductsEan13AddsItToTheBill() {
        // Camera permission is granted before the cashier starts, so the scan screen can open the
        // camera.
        shadowOf(Shop.app).grantPermissions(Manifest.permission.CAMERA)
        val main = cashierWithProduct()
        // with the default method ("scanner") the long press opens the camera
        main.get().findViewById<View>(R.id.btn_scan_barcode).performLongClick()
        val intent = Shop.nextStarted(main.get())
        assertEquals(CashierScanBarcodeActivity::class.java.name, intent.component!!.className)
        val scan = Shop.start<CashierScanBarcodeActivity>(intent).get()
        Shop.until { summary(scan).isNotEmpty() }
        // A summary starting with "0 " confirms the bill is loaded and still empty before anything
        // is scanned.
        assertTrue(summary(scan).startsWith("0 "))

        showBarcode(scan, code)
        // Shop.until is needed because the product lookup answers asynchronously after the frame
        // is decoded.
        Shop.until { summary(scan).startsWith("1 ") }
        val list = scan.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(1, list.adapter!!.itemCount)
        // One piece at the product's price of 15.
        assertTrue(scan.findViewById<TextView>(R.id.v_amount).text.contains("15"))

        scan.findViewById<View>(R.id.btn_back).performClick()
        Shop.until { scan.isFinishing }
        // Leaving with the back button reports RESULT_OK to the cashier.
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
    }

    @Test
    fun hardwareScannerTypesTheCodeAndEnterAddsTheProductAnUnknownCodeAddsNothing() {
        val main = cashierWithProduct()
        // A plain click, unlike the long press above, starts the hardware-scanner screen.
        main.get().findViewById<View>(R.id.btn_scan_barcode).performClick()
        val intent = Shop.nextStarted(main.get())
        assertEquals(CashierHwScanBarcodeActivity::class.java.name, intent.component!!.className)
        val scan = Shop.start<CashierHwScanBarcodeActivity>(intent).get()
        Shop.until { summary(scan).isNotEmpty() }
        val input = scan.findViewById<EditText>(R.id.v_barcode_input)
        input.requestFocus()

        // the scanner types like a keyboard: each digit down and up, then Enter
        fun type(value: String) {
            value.forEach {
                // Only digits map correctly here: '7' gives KEYCODE_0 + 7, which is KEYCODE_7.
                val key = KeyEvent.KEYCODE_0 + (it - '0')
                input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
                input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
            }
            // The field must hold the whole code before Enter, which shows each down/up pair typed
            // exactly one digit.
            assertEquals(value, input.text.toString())
            // Only the key-up of Enter is sent, so the screen must act on that event.
            input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        }

        type(code)
        Shop.until { summary(scan).startsWith("1 ") }
        // The field is cleared once a code is taken, ready for the next scan.
        assertEquals("", input.text.toString())
        assertTrue(scan.findViewById<TextView>(R.id.v_amount).text.contains("15"))

        // an unknown code then the product again: one line, two pieces
        type("1234567890128")
        // An unknown code also clears the field and adds no line.
        assertEquals("", input.text.toString())
        type(code)
        // The known code again raises the piece count of the existing line rather than adding a
        // line, so the summary still starts with "1 " while showing two pieces.
        Shop.until { summary(scan).contains("(2 ") }
        assertTrue(summary(scan).startsWith("1 "))
        // Two pieces at 15 make 30.
        assertTrue(scan.findViewById<TextView>(R.id.v_amount).text.contains("30"))
    }

    @Test
    fun generalScannerReturnsTheScannedCodeToItsCaller() {
        shadowOf(Shop.app).grantPermissions(Manifest.permission.CAMERA)
        // as the product form asks for a bar code
        val scanner = Shop.start<GeneralScannerActivity>(Intent(Shop.app, GeneralScannerActivity::class.java)).get()
        showBarcode(scanner, code)
        Shop.until { scanner.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        // The decoded value comes back under the "code" extra.
        assertEquals(code, shadowOf(scanner).resultIntent.getStringExtra("code"))
    }
}
