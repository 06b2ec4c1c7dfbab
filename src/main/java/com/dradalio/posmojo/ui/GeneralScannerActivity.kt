/*
 * Runs a full-screen barcode scanner and returns the first accepted code to the calling activity.
 * initApp sizes the preview view, wires a BarcodeDetector into a back-facing CameraSource and
 * registers the detection processor and the preview surface callbacks. The camera starts only once
 * the preview surface exists and camera permission is already granted. Detections arrive through
 * the processor, are filtered by barcodeTypeAllow, and the first match ends the activity with
 * RESULT_OK and the "code" extra. onStop and onDestroy stop and release the CameraSource.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.SurfaceHolder
import androidx.core.app.ActivityCompat
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.dradalio.libs.CameraSource
import com.dradalio.posmojo.R
import kotlinx.android.synthetic.main.activity_general_scanner.*
import java.lang.reflect.Field

class GeneralScannerActivity : AppCompatActivity() {
    private var mBarcodeDetector: BarcodeDetector? = null
    /**
     * Built in initApp around mBarcodeDetector, so frames it captures are passed to that
     * detector's processor.
     */
    private var mCameraSource: CameraSource? = null
    /**
     * Filled by makeCameraInstance, which reads it out of mCameraSource rather than opening a
     * camera.
     */
    private var mCamera: Camera? = null
    /**
     * Set true in surfaceCreated and false in surfaceDestroyed.
     */
    var isSurfaceCreated = false
    /**
     * Once true, later detections are ignored, so only one result is set and finish is called
     * once.
     */
    var isBarcodeDetected = false
    private val cameraRatio = 1.76
    /**
     * Allowed Barcode format values; while empty, every format is accepted.
     */
    var barcodeTypeAllow = java.util.ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general_scanner)

        //Title
        supportActionBar?.apply {
            setDisplayUseLogoEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        // Uses the "activity_title" extra when given, else "Scan".
        title = intent.getStringExtra("activity_title") ?: "Scan"

        initApp()
    }

    /**
     * Makes the toolbar up arrow act like the back button; returning true marks the event as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onStop() {
        mCameraSource?.stop()
        super.onStop()
    }

    override fun onDestroy() {
        // Releases the camera source and the barcode detector when the activity is destroyed.
        mCameraSource?.release()
        super.onDestroy()
    }

    private fun initApp() {
        val layoutParams = v_camera_preview.layoutParams
        // Height is derived from the current width, e.g. a width of 500 px gives a height of 880
        // px.
        val width = layoutParams.width * cameraRatio
        layoutParams.height = width.toInt()
        v_camera_preview.layoutParams = layoutParams

        //BarcodeDetector
        mBarcodeDetector = BarcodeDetector.Builder(this)
            .setBarcodeFormats(0)
            .build()

        //CameraSource
        mCameraSource = CameraSource.Builder(this, mBarcodeDetector)
            .setFacing(CameraSource.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(1280, 720)
            .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
            .build()

        mBarcodeDetector?.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {}
            override fun receiveDetections(p0: Detector.Detections<Barcode>?) {
                // Only the first detected item, valueAt(0), is checked and returned, even when
                // several barcodes are in the frame.
                val barcodes = p0?.detectedItems as SparseArray<Barcode>
                if (barcodes.size() != 0) {
                    Log.d("mojodebug", "val barcode ${barcodes.valueAt(0).displayValue}")
                    val isBarcodeMatched = barcodeTypeAllow.find { it ==  barcodes.valueAt(0).format }
                    // With an allow list, a first barcode whose format is not in it is dropped and
                    // scanning continues.
                    if (barcodeTypeAllow.size != 0 && isBarcodeMatched == null) return
                    if (isBarcodeDetected) return

                    isBarcodeDetected = true
                    // The scanned text goes back to the caller as the "code" extra on a fresh
                    // Intent.
                    val intent = Intent()
                    intent.putExtra("code", barcodes.valueAt(0).displayValue)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        })

        v_camera_preview.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(p0: SurfaceHolder?, p1: Int, p2: Int, p3: Int) {
            }

            override fun surfaceDestroyed(p0: SurfaceHolder?) {
                isSurfaceCreated = false
            }

            override fun surfaceCreated(p0: SurfaceHolder?) {
                isSurfaceCreated = true
                // Without camera permission the camera is not started and the preview stays empty.
                if (ActivityCompat.checkSelfPermission(
                        applicationContext,
                        android.Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
                mCameraSource?.start(v_camera_preview.holder)
                // Runs after start so that the CameraSource has a Camera to read.
                makeCameraInstance()
            }
        })

    }

    /**
     * Scans CameraSource's declared fields for one of type Camera, reads it from mCameraSource
     * into mCamera and logs each supported preview size; any exceptions from this are caught, so
     * scanning carries on.
     */
    private fun makeCameraInstance() {
        val fields: Array<Field> = CameraSource::class.java.declaredFields
        for (field in fields) {
            if (field.type == Camera::class.java) {
                try {
                    mCamera = field.get(mCameraSource) as Camera
                    mCamera?.parameters?.supportedPreviewSizes!!.forEach {
                        Log.d("mojodebug", "Show Camera : ${it?.width} x ${it?.height}")
                    }
                } catch (e: IllegalAccessException) {
                    e.message
                } catch (e: RuntimeException) {
                    e.message
                }
            }
        }
    }

}
