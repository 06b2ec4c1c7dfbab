/*
 * Collects printer commands as a list of byte arrays and sends them in order to an OutputStream or
 * a USB bulk endpoint. Text lines are encoded with CP874 and end with a line feed. Images are
 * expanded into the same list by PrintImageHelper. The aligned variants place the line between an
 * alignment command and a return to left alignment. writeTo does not empty the list, so call clear
 * before the next job or the old commands are sent again.
 */
package com.dradalio.libs.posprinterservice

import android.graphics.Bitmap
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.OutputStream
import java.nio.charset.Charset

class PrintCommandBuilder() {
    private var commandArray = ArrayList<ByteArray>()
    private val defaultCharSet = Charset.forName("CP874")
    /**
     * Created for the first image and bound to commandArray. clear empties that same list instead
     * of replacing it, so the helper stays valid afterwards.
     */
    private var mPrintImageHelper: PrintImageHelper? = null

    private fun newline() {
        commandArray.add(PrinterCommands.FEED_LINE)
    }

    fun addLineCenter(text: String) {
        commandArray.add(PrinterCommands.ESC_ALIGN_CENTER)
        this.addLine(text)
        commandArray.add(PrinterCommands.ESC_ALIGN_LEFT)
    }

    fun addLineCenter(bitmap: Bitmap) {
        commandArray.add(PrinterCommands.ESC_ALIGN_CENTER)
        this.addLine(bitmap)
        commandArray.add(PrinterCommands.ESC_ALIGN_LEFT)
    }

    fun addLineRight(text: String) {
        commandArray.add(PrinterCommands.ESC_ALIGN_RIGHT)
        this.addLine(text)
        commandArray.add(PrinterCommands.ESC_ALIGN_LEFT)
    }

    fun addLineRight(bitmap: Bitmap) {
        commandArray.add(PrinterCommands.ESC_ALIGN_RIGHT)
        this.addLine(bitmap)
        commandArray.add(PrinterCommands.ESC_ALIGN_LEFT)
    }

    fun addLine(text: String) {
        // Characters that CP874 cannot encode become the charset's replacement byte instead of
        // failing.
        val byteText = text.toByteArray(defaultCharSet)
        commandArray.add(byteText)
        this.newline()
    }

    fun addLine(bitmap: Bitmap) {
        if (mPrintImageHelper == null) {
            mPrintImageHelper = PrintImageHelper(commandArray)
        }
        mPrintImageHelper?.addBitmap(bitmap)
        this.newline()
    }

    fun writeTo(mOutputStream: OutputStream): Int {
        var total = 0
        commandArray.forEach { params ->
            mOutputStream.write(params)
            total += params.size
        }
        return total
    }

    fun writeTo(usbDeviceConnection: UsbDeviceConnection, usbEndpoint: UsbEndpoint): Int {
        var total = 0
        commandArray.forEach { params ->
            usbDeviceConnection.bulkTransfer(usbEndpoint, params, params.size, 0)
            total += params.size
        }
        return total
    }

    fun clear() {
        commandArray.clear()
    }

    fun setCenter() {
        commandArray.add(PrinterCommands.ESC_ALIGN_CENTER)
    }

    fun setRight() {
        commandArray.add(PrinterCommands.ESC_ALIGN_RIGHT)
    }

    fun setLeft() {
        commandArray.add(PrinterCommands.ESC_ALIGN_LEFT)
    }

    fun setLang() {
        commandArray.add(PrinterCommands.SELECT_CHAR_CODE_THAI)
    }

    fun feedPaperAndCut() {
        commandArray.add(PrinterCommands.FEED_PAPER_AND_CUT)
    }

    fun printBarCode(data: String) {

    }

    fun printQRCode(data: String) {
    }
}
