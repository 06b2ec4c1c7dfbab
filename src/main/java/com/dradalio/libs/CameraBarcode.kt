/*
 * Drives a barcode scanner on a surface view: each start builds a detector for every barcode
 * format and a back-facing camera source fed by that detector. The camera starts only when the
 * preview surface exists and camera permission is granted, and the outcome goes to the
 * onCameraStarted callback. Each batch of detections passes through the pauseDetect and holdScan
 * flags before any non-empty batch reaches onDetect. Timer threads clear holdScan after
 * detectDelay milliseconds, so these flags are written from threads other than the caller's.
 */
package com.dradalio.libs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.hardware.Camera
import android.util.Log
import android.util.Size
import android.util.SparseArray
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import java.util.Timer
import kotlin.TypeCastException
import kotlin.concurrent.schedule

/**
 * Ties the camera to the given lifecycle: each resume builds a new detector and camera source and
 * starts them, and each pause stops and releases the source.
 */
class CameraBarcode (      private val context: Context
                                    ,lifecycle: Lifecycle
                                    ,private val surfaceView: SurfaceView
) : LifecycleObserver
{
    private val tag = "CameraBarcode"

    private var mBarcodeDetector: BarcodeDetector? = null
    private var mCameraSource: CameraSource? = null
    val TAG = "CameraSource"

    // Set true and false by the surface callback; when already true, the callback registered in
    // openCamera runs surfaceCreated at once, because the holder will not call it again.
    var isSurfaceCreated = false
    private var holdScan = false
    private var pauseDetect = false

    private var flashOn = false

    // Receives each non-empty batch of barcodes, on the thread that calls the detector's
    // processor.
    private var onDetect : (SparseArray<Barcode>) -> Unit = {}

    // Gets true after the camera source starts, and false if starting it throws; it is not called
    // when permission is missing.
    private var onCameraStarted : (started: Boolean) -> Unit = {}

    // Requested camera preview size
    private var desiredSize: Size = Size(800,600)

    init {
        lifecycle.addObserver(this)

    }

    public fun startCamera ()  {

        openCamera ()

    }

    // Each call replaces both the detector and the camera source, so closeCamera and the flash
    // methods act only on the newest source.
    private fun openCamera () {

        // The context must be an Activity, or this cast throws ClassCastException.
        val windowManager = (context as Activity).windowManager
        val display = windowManager.defaultDisplay
        val screenSize = Point()

        display.getSize(screenSize)


        mBarcodeDetector = BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.ALL_FORMATS).build()

        mCameraSource = CameraSource.Builder(context, mBarcodeDetector)
            .setFacing(CameraSource.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(desiredSize!!.width, desiredSize!!.height)
            .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
            .build()


        mBarcodeDetector?.setProcessor(object: Detector.Processor<Barcode> {
            override fun release() {
            }

            override fun receiveDetections(p0: Detector.Detections<Barcode>?) {

                // pauseDetect is checked first, so stopDetect drops every batch, including empty
                // ones.
                if (pauseDetect) return

                // A null batch or item array throws here rather than being skipped.
                val barcodes = p0?.detectedItems?:throw TypeCastException("null cannot be cast to non-null type android.util.SparseArray<com.google.android.gms.vision.barcode.Barcode>")

                if (holdScan) return

                if (barcodes.size() > 0 ) {

                    onDetect(barcodes)

                    // After a delivered batch, a one-shot timer sets holdScan back to false after
                    // detectDelay (800 ms) and then cancels itself, which ends the timer's thread.
                    val timer = Timer("SettingUp", false)
                    timer.schedule(detectDelay) {
                        holdScan = false
                        timer.cancel()
                    }

                }
            }
        })


        surfaceView.holder.addCallback(
            object:SurfaceHolder.Callback {
                override fun surfaceDestroyed(p0: SurfaceHolder) {
                    isSurfaceCreated = false
                }

                override fun surfaceChanged(p0: SurfaceHolder, p1: Int, p2: Int, p3: Int) {
                }

                override fun surfaceCreated(p0: SurfaceHolder) {

                    isSurfaceCreated = true

                    // Without the CAMERA permission nothing starts and no callback fires, so the
                    // caller must request permission and start again.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    }
                    else {
                        try {
                            mCameraSource!!.start(surfaceView.holder)

                            // Debug: log the supported preview sizes and frame rates

                            for (x in mCameraSource!!.supportedPreviewSizes!!)
                            {
                                Log.d ("mojodebug", "Show Camera : " + x.width + " x " + x.height)
                            }

                            for (y in mCameraSource!!.supportedPreviewFrameRates!!) {
                                Log.d ("mojodebug", "FrameRates  : "  + y)
                            }


                            onCameraStarted (true)

                        } catch (e: Exception) {
                            onCameraStarted(false)
                        }
                    }


                }
            }.also { if (isSurfaceCreated) it.surfaceCreated(surfaceView.holder) }
        )

    }

    // Blocks delivery to onDetect until a timer thread clears the flag 800 ms later.
    fun holdScanner () {
        holdScan = true
        Timer("SettingUp", false).schedule(detectDelay) {
            holdScan = false
        }
    }

    private val detectDelay = 800L

    fun setOnDetect (function: (SparseArray<Barcode>) -> Unit = {}) {
        onDetect = function
    }

    // Only gates delivery; the camera and detector keep running.
    fun stopDetect () = run { this.pauseDetect = true }
    fun startDetect () = run { this.pauseDetect = false }

    fun closeCamera () {
        mCameraSource?.release()
    }

    // Throws NullPointerException if called before startCamera has built a source.
    fun toggleFlash () {

        if (mCameraSource!!.flashMode != Camera.Parameters.FLASH_MODE_TORCH ) {
            turnOnFlash ()
        }
        else {
            turnOffFlash ()
        }
    }

    private fun turnOnFlash () {
        mCameraSource!!.flashMode = Camera.Parameters.FLASH_MODE_TORCH
    }

    private fun turnOffFlash () {
        mCameraSource!!.flashMode = Camera.Parameters.FLASH_MODE_OFF
    }



    // Restarting here pairs with the release in doOnPause, so every resume gets a fresh detector
    // and source.
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun doOnResume() {

        startCamera()

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun doOnPause() {
        closeCamera()
    }

    fun setOnCameraStart(function: (started : Boolean) -> Unit) {
        onCameraStarted = function
    }

}
