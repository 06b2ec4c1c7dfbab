/*
 * Turns a bitmap into bands of 24 pixel rows. Each band is a bit-image command, the width as two
 * bytes, three bytes per column, then a line feed. Line spacing is 24 during the image so the
 * bands touch, and is reset to 30 with left alignment at the end.
 */
package com.dradalio.libs.posprinterservice

import android.graphics.Bitmap

class PrintImageHelper constructor(var commandWriter:ArrayList<ByteArray>){

    fun addBitmap(bitmap: Bitmap) {
        commandWriter.add(PrinterCommands.ESC_ALIGN_CENTER)
        commandWriter.add(PrinterCommands.SET_LINE_SPACING_24)
        var y = 0
        while (y < bitmap.height) {
            commandWriter.add(PrinterCommands.SELECT_BIT_IMAGE_MODE)
            // The width is sent low byte first, so 384 gives 0x80 then 0x01.
            val slip = byteArrayOf((0x00ff and bitmap.width).toByte(), ((0xff00 and
                    bitmap.width) shr 8).toByte())
            commandWriter.add(slip)
            for (x in 0 until bitmap.width) {
                commandWriter.add(collectSlice(y, x, bitmap))
            }
            y += 24
            commandWriter.add(PrinterCommands.FEED_LINE)
        }
        commandWriter.add(PrinterCommands.SET_LINE_SPACING_30)
        commandWriter.add(PrinterCommands.ESC_ALIGN_LEFT)
    }

    /**
     * Each of the three bytes covers eight rows of column x, with the top row in the high bit.
     * Rows past the bitmap's height stay 0, so a band where only row y is dark gives 0x80, 0, 0.
     */
    private fun collectSlice(y: Int, x: Int, image: Bitmap): ByteArray {
        val slices = byteArrayOf(0, 0, 0)
        var yy = y
        var sliceIndex = 0
        while (yy < y + 24 && sliceIndex < 3) {
            var slice = 0
            for (b in 0..7) {
                val yyy = yy + b
                if (yyy >= image.height) {
                    continue
                }
                val color = image.getPixel(x, yyy)
                val bit = if (shouldPrintColor(color)) 1 else 0
                slice = slice or (bit shl 7 - b)
            }
            slices[sliceIndex] = slice.toByte()
            sliceIndex++
            yy += 8
        }
        return slices
    }

    /**
     * A pixel prints only if it is fully opaque and its luminance is under 127. 0xFF404040 prints,
     * but 0xFFC0C0C0 and any translucent pixel do not.
     */
    private fun shouldPrintColor(color: Int): Boolean {
        val threshold = 127
        val a: Int = color shr 24 and 0xff
        val r: Int = 0x00ff0000 and color shr 16
        val g: Int = 0x0000ff00 and color shr 8
        val b: Int = 0x000000ff and color

        val luminance = (0.299 * r + 0.587 * g + 0.114 * b).toInt()
        return !(a != 255) && luminance < threshold
    }
}
