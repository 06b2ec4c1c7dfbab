/*
 * Renders a string as a Code 128 barcode bitmap, optionally with a caption strip beneath it.
 * makeBitmap encodes the code into a ZXing bit matrix and maps each module to the foreground or
 * background colour. It then passes the bitmap to a callback. getBitmapWithText wraps that
 * callback to copy the result onto a taller white canvas with centred text. Results arrive only
 * through callbacks, which run synchronously inside the call. If encoding rejects the input, no
 * callback runs.
 */
package com.dradalio.libs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.dradalio.posmojo.statics.DefaultParam
import java.util.EnumMap

class BarcodeGenerator(
    var code: String,
    var width: Int,
    var height: Int,
    private val background: Int,
    private val foreground: Int
) {

    /**
     * Set by each successful makeBitmap run; reading it before one throws because it is lateinit,
     * and a failed encode leaves any earlier matrix in place.
     */
    lateinit var bitMatrix: BitMatrix

    private fun makeBitmap(fn_callback: (bitmap: Bitmap) -> Unit) {

        try {
            val encodeHint = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
                put(EncodeHintType.CHARACTER_SET, "UTF-8")
                put(EncodeHintType.MARGIN, 0)
                put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H)
            }

            bitMatrix = MultiFormatWriter().encode(
                code,
                BarcodeFormat.CODE_128,
                width,
                height,
                encodeHint
            )

        } catch (e: IllegalArgumentException) {
            // Input the encoder rejects ends the call here without invoking the callback, so
            // callers get neither a bitmap nor an error.
            return
        }
        val bw: Int = bitMatrix.width
        val bh: Int = bitMatrix.height
        val pixels = IntArray(bw * bh)
        for (y in 0 until bh) {
            // Pixels are stored row by row, so module (x, y) lands at y * bw + x; with bw 500,
            // module (3, 2) goes to index 1003.
            val offset = y * bw
            for (x in 0 until bw) {
                pixels[offset + x] = if (bitMatrix.get(x, y)) foreground else background
            }
        }
        // The bitmap takes its size from the matrix rather than directly from the width and height
        // fields.
        val bitmap =
            Bitmap.createBitmap(bw, bh, DefaultParam.DEFAULT_BITMAP_CONFIG)
        bitmap.setPixels(pixels, 0, bw, 0, 0, bw, bh)

        fn_callback(bitmap)
    }

    fun getBitmapWithText(function: (bitmap: Bitmap) -> Unit) {
        this.getBitmapWithText(null, function)
    }

    fun getBitmapWithText(strCode: String?, function: (bitmap: Bitmap) -> Unit) {
        // A null strCode means the encoded code itself is printed as the caption.
        val strDesc = strCode ?: code
        this.makeBitmap { bmBarcode: Bitmap ->
            val heightWithCode = bmBarcode.height + 50
            val bmWithCode =
                Bitmap.createBitmap(bmBarcode.width, heightWithCode, DefaultParam.DEFAULT_BITMAP_CONFIG)
            val cBoth = Canvas(bmWithCode)
            val pText = Paint()
            cBoth.drawColor(Color.WHITE)
            cBoth.drawBitmap(bmBarcode, 0f, 0f, pText)
            val pCode = Paint()
            pCode.textSize = 32f
            // shrink the text until it fits the barcode width
            var txtWidth = pCode.measureText(strDesc)
            // Size starts at 32 and drops by one until the text fits; at 5 the loop stops even if
            // it is still too wide, xPos then goes negative and both ends are clipped.
            while (txtWidth > bmBarcode.width && pCode.textSize > 5f) {
                pCode.textSize = pCode.textSize - 1
                txtWidth = pCode.measureText(strDesc)
            }
            val xPos: Float = (bmBarcode.width - txtWidth) / 2
            // 50 / 2 is evaluated first, so the baseline sits 25 pixels above the bottom: an
            // 80-pixel barcode gives a 130-pixel image with its baseline at 105.
            val yPos: Int = heightWithCode - 50 / 2
            cBoth.drawText(strDesc, xPos, yPos.toFloat(), pCode)
            function(bmWithCode)
        }
    }

}
