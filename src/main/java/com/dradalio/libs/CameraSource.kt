/*
 * Builder gathers camera options, and build only makes the object; start opens the camera. start
 * picks the first camera facing the chosen way and the preview size nearest the request. It turns
 * the preview to match the screen and hooks a preview callback. The callback passes at most one
 * frame at a time to a single worker thread. There, detect feeds the detector directly or, when it
 * was not operational at start, reads the frame with ZXing. supportedPreviewSizes,
 * supportedPreviewFrameRates and flashMode are null until start succeeds and again after stop.
 */
package com.dradalio.libs

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.os.SystemClock
import android.util.SparseArray
import android.view.SurfaceHolder
import android.view.WindowManager
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Opens the camera facing the chosen way, shows its preview on a SurfaceHolder and hands each
 * preview frame, on one background thread, to the detector it was built with. A frame that comes
 * while the last one is still being read is dropped.
 *
 * When the detector is not operational (Mobile Vision needs Google Play services), the frame is
 * read with ZXing instead and what it finds goes to the processor set on that detector.
 */
class CameraSource private constructor(
    private val context: Context,
    private val detector: Detector<Barcode>?,
    private val facing: Int,
    private val requestedWidth: Int,
    private val requestedHeight: Int,
    private val focusMode: String?
) {
    companion object {
        const val CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK

        /**
         * Maps ZXing formats to Mobile Vision constants; decode marks a format missing here as
         * Barcode.ALL_FORMATS.
         */
        private val FORMATS = mapOf(
            BarcodeFormat.CODE_128 to Barcode.CODE_128, BarcodeFormat.CODE_39 to Barcode.CODE_39,
            BarcodeFormat.CODE_93 to Barcode.CODE_93, BarcodeFormat.CODABAR to Barcode.CODABAR,
            BarcodeFormat.DATA_MATRIX to Barcode.DATA_MATRIX, BarcodeFormat.EAN_13 to Barcode.EAN_13,
            BarcodeFormat.EAN_8 to Barcode.EAN_8, BarcodeFormat.ITF to Barcode.ITF,
            BarcodeFormat.QR_CODE to Barcode.QR_CODE, BarcodeFormat.UPC_A to Barcode.UPC_A,
            BarcodeFormat.UPC_E to Barcode.UPC_E, BarcodeFormat.PDF_417 to Barcode.PDF417,
            BarcodeFormat.AZTEC to Barcode.AZTEC
        )
    }

    /**
     * Defaults are the back camera, 1024x768 and the camera's own focus mode.
     */
    class Builder(private val context: Context, private val detector: Detector<Barcode>?) {
        private var facing = CAMERA_FACING_BACK
        private var width = 1024
        private var height = 768
        private var focusMode: String? = null

        fun setFacing(facing: Int) = apply { this.facing = facing }

        fun setRequestedPreviewSize(width: Int, height: Int) = apply {
            this.width = width
            this.height = height
        }

        fun setFocusMode(mode: String) = apply { focusMode = mode }

        fun build() = CameraSource(context, detector, facing, width, height, focusMode)
    }

    private var camera: Camera? = null
    private var worker: ExecutorService? = null
    /**
     * True from the moment a frame is queued until its detect call ends, so any frames arriving
     * meanwhile are dropped.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Only changed inside detect, and it keeps counting across stop and start.
     */
    private var frameId = 0

    val supportedPreviewSizes: List<Camera.Size>?
        get() = camera?.parameters?.supportedPreviewSizes

    val supportedPreviewFrameRates: List<Int>?
        get() = camera?.parameters?.supportedPreviewFrameRates

    /** The camera's flash mode; a mode the camera does not offer is not set. */
    var flashMode: String?
        get() = camera?.parameters?.flashMode
        set(value) {
            val c = camera ?: return
            val params = c.parameters
            // A null mode, or a camera that lists no flash modes, leaves the setting unchanged.
            if (params.supportedFlashModes?.contains(value) == true) {
                params.flashMode = value
                c.parameters = params
            }
        }

    fun start(holder: SurfaceHolder) {
        // A second start while running is ignored and keeps the first holder.
        if (camera != null) return
        val info = Camera.CameraInfo()
        // firstOrNull stops at the match, so info is left holding that camera's facing and
        // orientation, which the angle below reads.
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == facing
        } ?: throw RuntimeException("Could not find requested camera.")
        val c = Camera.open(id)

        val params = c.parameters
        // Picks the size with the smallest sum of width and height gaps. For 1024x768, 1280x720
        // scores 304 and 800x600 scores 392, so 1280x720 wins. An empty list throws.
        val size = params.supportedPreviewSizes.minByOrNull { abs(it.width - requestedWidth) + abs(it.height - requestedHeight) }!!
        params.setPreviewSize(size.width, size.height)
        // NV21 matches both the format given to Frame and the Y plane that decode reads.
        params.previewFormat = ImageFormat.NV21
        // A null or unsupported focusMode keeps the camera's default.
        if (params.supportedFocusModes?.contains(focusMode) == true) params.focusMode = focusMode
        c.parameters = params

        // Turn the preview and the frames to the way the screen stands.
        val degrees = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation * 90
        // For a back camera at orientation 90 and screen rotation 0, the angle is 90; at rotation
        // 1 (90 degrees) it is 0. For a front camera at 270 and rotation 0, it is 90.
        val angle = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (360 - (info.orientation + degrees) % 360) % 360
                    else (info.orientation - degrees + 360) % 360
        c.setDisplayOrientation(angle)

        // Read once, so a detector that becomes operational later still gets the ZXing path until
        // the next start.
        val operational = detector?.isOperational ?: false
        // Clears a flag a previous session may have left set.
        busy.set(false)
        worker = Executors.newSingleThreadExecutor()
        c.setPreviewCallback { data, _ ->
            if (data != null && busy.compareAndSet(false, true)) {
                worker?.execute {
                    try {
                        // angle / 90 gives quarter turns from 0 to 3, the values Frame.setRotation
                        // takes.
                        detect(data, size.width, size.height, angle / 90, operational)
                    } finally {
                        // In finally so that a failed read still lets the next frame through.
                        busy.set(false)
                    }
                }
            }
        }
        // On failure, undoes the worker, the callback and the open camera, so camera stays null;
        // then rethrows.
        try {
            c.setPreviewDisplay(holder)
            c.startPreview()
        } catch (e: Exception) {
            worker?.shutdown()
            worker = null
            c.setPreviewCallback(null)
            c.release()
            throw e
        }
        camera = c
    }

    fun stop() {
        // shutdown does not interrupt a detect that is already running. The callback is cleared
        // before stopPreview so no new frames arrive.
        worker?.shutdown()
        worker = null
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    /** Stops the camera and releases the detector. */
    fun release() {
        stop()
        detector?.release()
    }

    private fun detect(data: ByteArray, width: Int, height: Int, rotation: Int, operational: Boolean) {
        // With no detector, frames are ignored.
        val d = detector ?: return
        val frame = Frame.Builder()
            .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
            .setId(frameId++)
            .setTimestampMillis(SystemClock.elapsedRealtime())
            .setRotation(rotation)
            .build()
        // receiveFrame runs detection and passes the results to the detector's own processor.
        if (operational) {
            d.receiveFrame(frame)
            return
        }
        // Detector keeps its processor to itself: find it among its fields.
        @Suppress("UNCHECKED_CAST")
        val processor = Detector::class.java.declaredFields.firstOrNull { it.type == Detector.Processor::class.java }
            ?.apply { isAccessible = true }?.get(d) as Detector.Processor<Barcode>? ?: return
        // The true flag marks these detections as coming from an operational detector.
        processor.receiveDetections(Detector.Detections(decode(data, width, height), frame.metadata, true))
    }

    /** Reads the frame's luminance (the Y plane of NV21) as it is, else turned a quarter. */
    private fun decode(data: ByteArray, width: Int, height: Int): SparseArray<Barcode> {
        // Holds at most one barcode, under key 0, and is empty when nothing is read.
        val found = SparseArray<Barcode>()
        val result = read(PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)) ?: run {
            val turned = ByteArray(width * height)
            // Copies only the luminance, turned a quarter clockwise. For width 4 and height 3,
            // pixel (0,0) lands at index 2, the top-right of the 3-wide result.
            for (y in 0 until height) for (x in 0 until width) turned[x * height + (height - 1 - y)] = data[y * width + x]
            read(PlanarYUVLuminanceSource(turned, height, width, 0, 0, height, width, false))
        } ?: return found
        found.put(0, Barcode().apply {
            rawValue = result.text
            displayValue = result.text
            format = FORMATS[result.barcodeFormat] ?: Barcode.ALL_FORMATS
        })
        return found
    }

    /**
     * Only ReaderException becomes null; any other exception reaches detect, where finally still
     * clears busy.
     */
    private fun read(source: PlanarYUVLuminanceSource) = try {
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)))
    } catch (e: ReaderException) {
        null
    }
}
