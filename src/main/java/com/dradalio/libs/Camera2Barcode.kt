/*
 * Shows a camera preview in a TextureView while feeding JPEG frames from a second ImageReader
 * surface to a Play Services BarcodeDetector, and passes any non-empty result to a callback. The
 * host lifecycle drives the flow: on resume a background handler thread starts and the camera
 * opens, either at once or when the texture becomes available. Opening creates a capture session
 * over the preview and detector surfaces, and configuring it starts one repeating preview request
 * that targets both. Each frame goes through doDetectBarcode, which is throttled by a delay timer
 * and can be paused by the caller. On pause the device and reader are closed before the thread
 * stops, and toggleFlash reuses the saved request builder.
 */
package com.dradalio.libs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.util.SparseArray
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import java.util.Timer
import java.util.TimerTask

/**
 * Construction registers the lifecycle observer and runs initCamera at once, so the detector,
 * camera id and preview size are fixed before any resume event arrives.
 */
class Camera2Barcode(
    private val activity: Activity,
    lifecycle: Lifecycle,
    private val textureView: TextureView

) : LifecycleObserver {

    fun initNeededVariable() {

    }

    val TAG = "CameraSource2"
    private var mImageReader: ImageReader? = null
    private var mCameraDevice: CameraDevice? = null
    private var mCameraCaptureSession: CameraCaptureSession? = null
    /**
     * onOpened fills this list and onConfigured adds every entry as a request target, so the
     * preview and the detector both receive each repeated frame.
     */
    private var surfaces: List<Surface> = listOf<Surface>()

    private var mBackgroundThread: HandlerThread? = null
    private var mBackgroundHandler: Handler? = null
    private var onDetect: (SparseArray<Barcode>) -> Unit = {}
    /**
     * Assigned in openCamera, which must run before onOpened reads it.
     */
    private lateinit var surfacePreview: Surface

    private lateinit var mDetector: BarcodeDetector
    private lateinit var mCameraManager: CameraManager
    private lateinit var mCameraCharacteristics: CameraCharacteristics
    private var cameraId: String? = null
    private var mCaptureRequestBuilder: CaptureRequest.Builder? = null


    private var flashOn = false
    /**
     * holdScan blocks scans during the delay window and is cleared from the timer thread, while
     * pauseDetect is set only by stopDetect and startDetect.
     */
    private var holdScan = false
    private var pauseDetect = false

    /**
     * Default of 800x600, kept when initCamera finds no smaller output size.
     */
    private var desiredSize = Size(800, 600)
    /**
     * Minimum gap in milliseconds between two processed frames.
     */
    private val detectDelay: Long = 800
    /**
     * The timer thread is a daemon, so it does not keep the process alive.
     */
    private val holdTimer = Timer("SettingUp", true)

    init {
        lifecycle.addObserver(this)
        initCamera()
    }

    /**
     * The view height is the screen width times width/height of the chosen size, so for 800x600 on
     * a screen 1080 pixels wide it becomes 800/600*1080 = 1440.
     */
    private fun resizeTextureView() {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)


        textureView.apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (desiredSize.width.toDouble() / desiredSize.height * displayMetrics.widthPixels).toInt(),
                Gravity.CENTER
            )
        }
    }

    private fun initCamera() {
        mDetector = BarcodeDetector.Builder(activity)
            .setBarcodeFormats(Barcode.ALL_FORMATS).build()
        mCameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Always uses the first id that CameraManager lists.
        cameraId = mCameraManager.cameraIdList[0]
        cameraId?.also {
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(it)
            val map =
                mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            // Use the first supported output size lower than 960 pixels
            map?.getOutputSizes(SurfaceTexture::class.java)?.let { sizes ->
                sizes.toList().find { size -> size.height < 960 }?.let { item ->
                    desiredSize = item
                    resizeTextureView()
                }
            }
        }


    }

    /**
     * Installed by doOnResume only when the texture is not ready yet, so the camera opens as soon
     * as a surface exists; the other callbacks do nothing.
     */
    private val textureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture,
            width: Int,
            height: Int
        ) {

        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            // Returning false leaves the release of the SurfaceTexture to the app instead of the
            // TextureView.
            return false
        }

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            openCamera()

        }


    }

    fun openCamera() {
        initNeededVariable()
        try {

            // True when the camera permission is missing. The camera is opened only when it is
            // granted.
            val permissionMissing =
                (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED)

            if (permissionMissing) {
                // Returns without opening, so openCamera has to be called again after the
                // permission is granted.
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 8008
                )

                return
            }

            val surfaceTexture = textureView.surfaceTexture!!
            // The preview buffer gets the same size as the ImageReader, so both streams share one
            // resolution.
            surfaceTexture.setDefaultBufferSize(desiredSize.width, desiredSize.height)

            // Start preview
            surfacePreview = Surface(surfaceTexture)
            // State callbacks run on mBackgroundHandler, which startBackgroundThread must have
            // created first.
            mCameraManager.openCamera(cameraId!!, mCameraStateCallback, mBackgroundHandler)


        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    private val mCameraStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            mCameraDevice = camera
            // Reading surfaceDetector builds a new ImageReader on each call, so every opening gets
            // a fresh reader that is stored for closeCamera.
            surfaces = listOf(surfacePreview, surfaceDetector)

            camera.createCaptureSession(
                surfaces,
                mCaptureStateCallback,
                mBackgroundHandler
            )
        }

        override fun onClosed(camera: CameraDevice) {
            Log.d(TAG, "onClosed")
        }

        override fun onDisconnected(camera: CameraDevice) {
            Log.d(TAG, "onDisconnected")
        }

        override fun onError(camera: CameraDevice, error: Int) {
            Log.d(TAG, "onError")
        }
    }

    private val mCaptureStateCallback = object : CameraCaptureSession.StateCallback() {
        override fun onConfigureFailed(session: CameraCaptureSession) {
            Log.d(TAG, "onConfigureFailed")
        }

        override fun onConfigured(session: CameraCaptureSession) {

            // The builder is kept so that toggleFlash can change it and send it again.
            mCameraCaptureSession = session
            mCameraDevice?.let { camera ->
                camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).let { builder ->
                    surfaces.forEach {
                        builder.addTarget(it)
                    }
                    mCameraCaptureSession?.setRepeatingRequest(builder.build(), null, null)
                    mCaptureRequestBuilder = builder
                }

            }
        }

    }

    /**
     * Flags are checked first and holdScan is set before decoding, so every frame that arrives
     * until the timer fires is dropped; a frame handled at t=0 blocks others until about t=800 ms,
     * whether or not a barcode was found.
     */
    private fun doDetectBarcode(barcodeDetector: BarcodeDetector?, result: Image) {
        if (holdScan || pauseDetect) {
            return
        }

        holdScan = true
        barcodeDetector?.let {
            val byteBuffer = result.planes[0].buffer
            // The whole JPEG plane is copied and decoded into a Bitmap, because the detector takes
            // its Frame from a bitmap.
            val bytes = ByteArray(byteBuffer.capacity())
            byteBuffer.get(bytes)
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, null)
            val barcodes = barcodeDetector.detect(Frame.Builder().setBitmap(bmp).build())
            // Only non-empty results reach onDetect, and they arrive on the background thread.
            if (barcodes.size() > 0) {
                onDetect(barcodes)
            }
        }

        // Allow the next scan once the delay has passed
        holdTimer.schedule(object : TimerTask() {
            override fun run() {
                holdScan = false
            }
        }, detectDelay)


    }

    /**
     * A getter with side effects: maxImages is 1, so each image must be closed, as the listener
     * does after detection, before the next one can be acquired.
     */
    val surfaceDetector: Surface
        get() {
            val imageReader =
                ImageReader.newInstance(desiredSize.width, desiredSize.height, ImageFormat.JPEG, 1)
            imageReader.setOnImageAvailableListener(object : ImageReader.OnImageAvailableListener {
                override fun onImageAvailable(reader: ImageReader?) {
                    val image = reader?.acquireNextImage()
                    doDetectBarcode(mDetector, image!!)
                    image.close()

                }
            }, mBackgroundHandler)
            mImageReader = imageReader
            return imageReader.surface

        }


    /**
     * quitSafely lets pending messages finish and join waits for the thread to end;
     * startBackgroundThread must have run first.
     */
    private fun stopBackgroundThread() {
        mBackgroundThread!!.quitSafely()
        try {
            mBackgroundThread!!.join()
            mBackgroundThread = null
            mBackgroundHandler = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    private fun startBackgroundThread() {
        mBackgroundThread = HandlerThread("Camera Background").also { it.start() }
        mBackgroundHandler = Handler(mBackgroundThread!!.looper)
    }

    /**
     * Flips between torch and off on the saved builder and reissues the repeating request, so it
     * needs a configured session to exist.
     */
    fun toggleFlash() {
        flashOn = if (flashOn) {
            mCaptureRequestBuilder?.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            false
        } else {
            mCaptureRequestBuilder?.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            true
        }
        mCameraCaptureSession?.setRepeatingRequest(
            mCaptureRequestBuilder!!.build(),
            null,
            mBackgroundHandler
        )
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun doOnResume() {
        // The thread starts before the camera opens so that camera callbacks have a handler.
        startBackgroundThread()
        if (!textureView.isAvailable) {
            textureView.surfaceTextureListener = textureListener
        } else {
            openCamera()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun doOnPause() {
        Log.e(TAG, "onPause")
        // The camera is closed while its handler thread is still running.
        closeCamera()
        stopBackgroundThread()
    }

    fun closeCamera() {
        // Nulling the fields makes repeated calls do nothing.
        if (null != mCameraDevice) {
            mCameraDevice!!.close()
            mCameraDevice = null
        }
        if (null != mImageReader) {
            mImageReader!!.close()
            mImageReader = null
        }
    }

    fun setOnDetect(function: (SparseArray<Barcode>) -> Unit) {
        onDetect = function
    }

    fun stopDetect() {
        // Takes effect from the next frame, because doDetectBarcode checks the flag on entry.
        this.pauseDetect = true
    }

    fun startDetect() {
        this.pauseDetect = false
    }


}
