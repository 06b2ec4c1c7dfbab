/*
 * Renders a string as a square QR code bitmap of the given size in two colors. ZXing encodes the
 * text as UTF-8 with no quiet-zone margin and error correction level H. Each module of the matrix
 * becomes one pixel, foreground when set and background otherwise. Every getBitmap call encodes
 * again.
 */
package com.dradalio.libs

import android.graphics.Bitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.dradalio.posmojo.statics.DefaultParam

import java.util.EnumMap


class QRCodeGenerator(var code: String, var size: Int,private var background: Int, private var foreground: Int) {
	/**
	 * Assigned only after a successful encode, so reading it before that throws.
	 */
	lateinit var bitMatrix: BitMatrix

	val TAG = "QRCodeGenerator Debug"

	private fun makeBitmap(): Bitmap {
		val bm = Bitmap.createBitmap(this.size, this.size, DefaultParam.DEFAULT_BITMAP_CONFIG)
		try {
			var hintMap = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
			hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8")
			hintMap.put(EncodeHintType.MARGIN, 0)
			hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H)

			val result = MultiFormatWriter().encode(code, BarcodeFormat.QR_CODE, this.size, this.size, hintMap)

			this.bitMatrix = result

			val width = this.size
			val height = this.size

			val pixels = IntArray(width * height)

			var offset:Int
			for(y  in 0 until height){
				// Pixels are stored row by row. For size 200, pixel (5,2) goes at index 2*200+5 =
				// 405.
				offset = y*width
				for(x  in 0 until width){

					pixels[offset + x] = if (bitMatrix.get(x,y))foreground else background

				}
			}


			bm.setPixels(pixels, 0, width, 0, 0, width, height)

		}catch (e: Exception){
			// On failure the blank bitmap is returned
		}

		return bm
	}
	
	fun getBitmap(): Bitmap = makeBitmap()
}
