// Stand-in for the Floyd-Steinberg dithering library (com.askjeffreyliu.floydsteinbergdithering, not served
// here): turns a bitmap into a black-and-white one by Floyd-Steinberg error diffusion.
package com.askjeffreyliu.floydsteinbergdithering

import android.graphics.Bitmap
import android.graphics.Color

object Utils {

    /** A new ARGB_8888 bitmap of the same size holding only black and white; transparency counts as white. */
    @JvmStatic
    fun floydSteinbergDithering(src: Bitmap): Bitmap {
        val width = src.width
        val height = src.height
        val pixels = IntArray(width * height)
        src.getPixels(pixels, 0, width, 0, 0, width, height)

        // Grey level 0..255 of each pixel, laid over white by its alpha.
        val grey = FloatArray(pixels.size) { i ->
            val p = pixels[i]
            val a = Color.alpha(p) / 255f
            val lum = 0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p)
            lum * a + 255f * (1 - a)
        }

        for (y in 0 until height) {
            for (x in 0 until width) {
                val i = y * width + x
                val old = grey[i]
                val new = if (old < 128f) 0f else 255f
                pixels[i] = if (new == 0f) Color.BLACK else Color.WHITE
                val error = old - new
                if (x + 1 < width) grey[i + 1] += error * 7 / 16
                if (y + 1 < height) {
                    if (x > 0) grey[i + width - 1] += error * 3 / 16
                    grey[i + width] += error * 5 / 16
                    if (x + 1 < width) grey[i + width + 1] += error * 1 / 16
                }
            }
        }

        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        out.setPixels(pixels, 0, width, 0, 0, width, height)
        return out
    }
}
