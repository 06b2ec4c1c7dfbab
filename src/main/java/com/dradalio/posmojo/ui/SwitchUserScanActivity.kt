/*
 * Shows a back-camera preview and returns the first QR code it reads to the calling screen.
 * onCreate sets the layout, keeps the screen on and calls initApp, which sizes the preview frame,
 * builds the barcode detector and the camera source that feeds it, and hooks the detection
 * processor and the preview surface callback. The camera starts only once the preview surface
 * exists and CAMERA permission is granted. It is stopped in onStop and released, with both beep
 * players, in onDestroy. A read QR code comes back as the "code" extra through finishResultOk,
 * while Back returns RESULT_OK with no extra.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.WindowManager

import androidx.core.app.ActivityCompat

import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.libs.CameraSize
import com.dradalio.libs.CameraSource
import com.dradalio.posmojo.R

import kotlinx.android.synthetic.main.activity_cashier_scan_barcode.*

import org.jetbrains.anko.doAsync

class SwitchUserScanActivity : BaseChildAuthActivity() {

    private var mCameraSource: CameraSource? = null
    private var mBarcodeDetector: BarcodeDetector? = null
    var isSurfaceCreated = false
    var beepOk: MediaPlayer? = null
    var beepMiss: MediaPlayer? = null
    var isBarcodeDetected = true
    /**
     * Requested preview size for the camera source, and also the source of the ratio that sets the
     * preview frame height in initApp.
     */
    private var cameraSize = CameraSize(1280, 720)   // 16:9

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cashier_scan_barcode)

        // Toolbar
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        title = "สแกนเพื่อเข้าใช้เครื่อง POS"

        // Keeps the display awake while the user is aiming the camera, so the preview is not
        // interrupted by the screen timeout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        initApp()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onStop() {
        mCameraSource?.stop()
        super.onStop()
    }

    override fun onDestroy() {
        mCameraSource?.release()
        beepOk?.release()
        beepMiss?.release()
        super.onDestroy()
    }


    override fun initApp() {
        initBeepSound()

        // ปรับสัดส่วนการ preview จอภาพ เป็น ratio ของกล้อง
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val frameCameraLayoutParams = frame_camera.layoutParams
        // The height is derived from the display width times the camera ratio, so the frame keeps
        // the preview's shape. For example, a ratio of 0.5625 on a 1080-pixel-wide display gives
        // 607.5, which toInt truncates to 607.
        frameCameraLayoutParams.height = (size.x * cameraSize.getRatio()).toInt()
        frame_camera.layoutParams = frameCameraLayoutParams

        // Barcode Detector
        mBarcodeDetector = BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build()

        // Camera Source
        mCameraSource = CameraSource.Builder(this, mBarcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(cameraSize.width, cameraSize.height)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build()

        // trigger scan event
        mBarcodeDetector?.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {
            }

            // Only the item at index 0 is examined. The detector accepts all formats, but anything
            // other than QR is ignored, so a frame whose first item is a linear barcode returns
            // nothing even if a QR code is also in view.
            override fun receiveDetections(detection: Detector.Detections<Barcode>?) {
                val qrCodes = detection?.detectedItems as SparseArray<Barcode>
                if (qrCodes.size() != 0 && qrCodes.valueAt(0).format == Barcode.QR_CODE) {
                    val intent = Intent()
                    // The caller reads the scanned text from the "code" extra. Its absence means
                    // the user left with Back instead.
                    intent.putExtra("code", qrCodes.valueAt(0).displayValue)
                    finishResultOk(intent)
                }
            }
        })

        // Camera Surface Callback
        v_camera_preview.holder.addCallback(object : SurfaceHolder.Callback {
            // Only the flag is cleared here. Stopping the camera is left to onStop.
            override fun surfaceDestroyed(holder: SurfaceHolder?) {
                isSurfaceCreated = false
            }

            override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
            }

            // Runs on every surface creation, so the camera is started again whenever the preview
            // surface is recreated.
            override fun surfaceCreated(holder: SurfaceHolder?) {
                isSurfaceCreated = true

                // checkSelfPermission
                if (ActivityCompat.checkSelfPermission(this@SwitchUserScanActivity.applicationContext, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Without CAMERA permission the camera is not started and the preview stays
                    // empty, although isSurfaceCreated is already true.
                    return
                }

                // Camera start
                mCameraSource?.start(v_camera_preview.holder)

                // Camera สนับสนุน PreviewSize อะไรบ้าง
                mCameraSource!!.supportedPreviewSizes!!.forEach { size ->
                    Log.d("mojodebug", "Show Camera : " + size.width + " x " + size.height)
                }
                // Camera สนับสนุน FrameRates อะไรบ้าง
                mCameraSource!!.supportedPreviewFrameRates!!.forEach { fr ->
                    Log.d("mojodebug", "FrameRates  : " + fr)
                }
            }
        })

        createRecycleView()
    }

    /**
     * Both players are created here and released in onDestroy.
     */
    fun initBeepSound() {
        beepOk = MediaPlayer.create(this, R.raw.beep_ok)
        beepMiss = MediaPlayer.create(this, R.raw.beep_miss)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scan_barcode, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_light -> {
                // Any flash mode other than torch, including off, switches the torch on. Only an
                // active torch is switched off.
                if (mCameraSource!!.flashMode != Camera.Parameters.FLASH_MODE_TORCH)
                    turnOnFlash()
                else
                    turnOffFlash()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun addProduct(code: String?) {
        doAsync {
            if (code != null) {
                isBarcodeDetected = true
            }
        }
    }

    private fun turnOnFlash() {
        mCameraSource!!.flashMode = Camera.Parameters.FLASH_MODE_TORCH
    }

    private fun turnOffFlash() {
        mCameraSource!!.flashMode = Camera.Parameters.FLASH_MODE_OFF
    }

    fun updateUi() {
    }

    /**
     * Returns RESULT_OK like a successful scan, but with an intent that carries no "code" extra.
     */
    override fun onBackPressed() {
        val intent = Intent()
        setResult(Activity.RESULT_OK, intent)
        finish()
    }


    private fun createRecycleView() {
    }

}
