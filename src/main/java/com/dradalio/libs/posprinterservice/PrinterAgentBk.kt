/*
 * Opens a connection to a POS printer, over Bluetooth RFCOMM or a TCP socket as chosen by the
 * printer's connection type, and writes command bytes to it. connectPrinter opens the socket on a
 * background thread, keeps its output stream in a shared field and sets connectState. printJob,
 * kickDrawer and the cut and drawer helpers all write through that same stream, so a connection
 * has to be made first. waitForCanPrint lets a caller wait for a connection that is still in
 * progress, and disconnectDevice closes the socket, drops the stream and resets the state so the
 * next connect starts fresh.
 */
package com.dradalio.libs.posprinterservice

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import android.util.Log
import com.dradalio.posmojo.sqlite.pojo.PosPrinter
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PrinterAgentBk(val context: Context, val mPrinter: PosPrinter) {

    internal val TAG = "PrinterAgent"

    private var mBluetoothSocket: BluetoothSocket? = null

    internal var mEthernetSocket: Socket? = null

    internal var mOutputStream: OutputStream? = null

    var printCommandBuilder = PrintCommandBuilder()

    /**
     * Set by the connectPrinter callbacks on a worker thread, polled by waitForCanPrint and reset
     * to new_ by disconnectDevice.
     */
    var connectState: PrinterConnectionState = PrinterConnectionState.new_

    fun connectPrinter(function: (Boolean) -> Unit) {
        if (mPrinter.connectionType == PrinterConnectionType.bluetooth) {
            connectPrinterBluetooth {
                connectState = if (it) {
                    PrinterConnectionState.connected
                } else {
                    PrinterConnectionState.fail
                }
                function(it)
            }
        } else {
            connectPrinterEthernet {
                connectState = if (it) {
                    PrinterConnectionState.connected
                } else {
                    PrinterConnectionState.fail
                }
                function(it)
            }
        }
    }

    /**
     * The callback runs on the worker thread. A connected or fail state ends the loop at once; any
     * other state is checked again each second. The first check has no sleep, so the 21st check,
     * about 20 seconds in, gives up and reports false.
     */
    fun waitForCanPrint(function: (Boolean) -> Unit) {
        var attemptCount = 0
        var mustStop = false
        doAsync {
            while (!mustStop) {
                if (attemptCount > 0) {
                    Thread.sleep(1000)
                }
                attemptCount++
                var result = true
                when (connectState) {
                    PrinterConnectionState.connected -> {
                        function(true)
                    }
                    PrinterConnectionState.fail -> {
                        function(false)
                    }
                    else -> {
                        result = false
                        if (20 < attemptCount) {
                            result = true
                            function(false)
                        }
                    }
                }
                // result stays true whenever a callback fired, so the loop ends after exactly one
                // report.
                mustStop = result
            }
        }

    }

    fun isConnected(): Boolean {
        return if (mPrinter.connectionType == PrinterConnectionType.bluetooth) {
            mBluetoothSocket?.isConnected ?: false
        } else {
            mEthernetSocket?.isConnected ?: false
        }
    }

    /**
     * The printer's stored address is matched against the list from BluetoothHelper, and the
     * connection is opened off the main thread.
     */
    private fun connectPrinterBluetooth(function: (Boolean) -> Unit) {
        Log.d(TAG, "Opening Bluetooth Printer : " + mPrinter.name)
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val bluetoothList = BluetoothHelper.getBluetoothList(context, bluetoothAdapter)
        // When no listed device has the printer's address, the callback reports false.
        bluetoothList.firstOrNull { mPrinter.address == it.address }?.let { device ->

            doAsync {
                // Serial Port Profile UUID
                mBluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
                // If connect throws, the socket is closed before false is reported, so a half-open
                // socket is not kept. Both outcomes are reported on the worker thread.
                try {
                    mBluetoothSocket?.let {
                        // A socket that is already connected is reused, and only its stream is
                        // taken.
                        if (!it.isConnected) {
                            it.connect()
                        }
                        mOutputStream = it.outputStream
                    }
                    function(true)
                } catch (ex: Exception) {
                    try {
                        mBluetoothSocket?.close()
                    } catch (closeEx: Exception) {
                        Log.d(TAG, "close socket error ", closeEx)
                    }
                    function(false)
                }
            }
        } ?: function(false)
    }

    private fun connectPrinterEthernet(function: (Boolean) -> Unit) {
        Log.d(TAG, "Opening Ethernet Printer : " + mPrinter.name)
        doAsync {
            try {
                mEthernetSocket = Socket()
                mEthernetSocket?.let {
                    // Port 9100 is the usual raw TCP printing port. The connect blocks for up to
                    // 90000 ms, which is 90 seconds.
                    it.connect(InetSocketAddress(mPrinter.address, 9100), 90000)
                    mOutputStream = it.getOutputStream()
                }

                // Only the log is posted to the UI thread. function(true) runs right away on the
                // worker thread and does not wait for it.
                uiThread {
                    onPrinterReady(mPrinter)
                }
                function(true)
            } catch (ex: Exception) {
                Log.d(TAG, "onOpenPrinterError ", ex)
                function(false)
            }
        }
    }

    internal fun onPrinterReady(mPrinter: PosPrinter) {
        Log.d(TAG, "Printer Ready : " + mPrinter.name)
    }

    /**
     * Drops any earlier connection and reconnects, then prints once without the drawer kick and
     * disconnects when done.
     */
    fun instantPrintJob(function: (Boolean, String) -> Unit){
        disconnectDevice()
        connectPrinter { canPrint->
            if(canPrint){
                printJob(false,true){ ok, msg->
                    function(ok,msg)
                }
            }else{
                function(false,"Connection Fail")
            }
        }
    }

    /**
     * Sends the fixed PrinterCommands drawer kick, not the printer's configured commandCashDrawer
     * bytes.
     */
    fun kickDrawer(function: (Boolean, String) -> Unit ){
        doAsync {
            try {
                mOutputStream?.write(PrinterCommands.INIT)
                mOutputStream?.write(PrinterCommands.CASH_DRAWER_KICK_2)
                mOutputStream?.flush()
                function(true, "Kick OK")
            } catch (ex: Exception) {
                Log.d(TAG, "kickDrawer Error ", ex)
                function(false, "error")
            }
        }
    }

    fun printJob(toKickCashDrawer: Boolean,disconnectOnFinish: Boolean, function: (Boolean, String) -> Unit) {
        // This check happens before the worker starts. Without a connected stream the caller gets
        // the failure synchronously.
        if (mOutputStream != null) {
            doAsync {
                try {
                    var dataSize = 0
                    mOutputStream?.flush()
                    mOutputStream?.write(PrinterCommands.INIT)
                    mOutputStream?.write(PrinterCommands.CLOSE_MULTIBYTE)
                    mOutputStream?.write(PrinterCommands.SELECT_CHAR_CODE_THAI)

                    mOutputStream?.write(PrinterCommands.FEED_LINE)
                    // A null copy count jumps to the catch and is reported as "error". A count of
                    // 0 skips the loop but still reports success.
                    var printCopy = mPrinter.printCopy ?: throw  NullPointerException()
                    for (i in 0 until printCopy) {
                        mOutputStream?.let {
                            // writeTo's return is summed across copies. Two copies of 1000 bytes
                            // give a dataSize of 2000, which sets the disconnect delay.
                            dataSize += printCommandBuilder.writeTo(it)
                        } ?: throw NullPointerException()
                        doCutPaper()
                    }
                    if(toKickCashDrawer){
                        doKickCashDrawer()
                    }
                    mOutputStream?.write(PrinterCommands.ESC_ENTER)
                    mOutputStream?.flush()

                    // The builder is cleared only on success. After a failure its content is still
                    // there for a retry.
                    printCommandBuilder.clear()
                    // The success callback is posted to the UI thread, but the failure callback
                    // below runs on the worker thread.
                    if(disconnectOnFinish) uiThread { disconnectDevice(dataSize) { function(true, "Print OK") } }
                    else uiThread { function(true, "Print OK") }


                } catch (ex: Exception) {
                    Log.d(TAG, "printJob Error ", ex)
                    if (disconnectOnFinish) {
                        try {
                            disconnectDevice()
                        } catch (closeEx: Exception) {
                            Log.d(TAG, "disconnect error ", closeEx)
                        }
                    }
                    function(false, "error")
                }
            }
        } else {
            function(false, "cannot Open Printer")
        }
    }

    // Custom commands are comma-separated hex bytes
    internal fun doCutPaper(){
        // A null or blank cutter command falls back to the built-in feed-and-cut bytes.
        if(mPrinter.commandCutPaper.isNullOrBlank()){
            mOutputStream?.write(PrinterCommands.FEED_PAPER_AND_CUT)
        }else{
            val commandCutPaper = mPrinter.commandCutPaper
            if(commandCutPaper!=null && !commandCutPaper.isBlank()) {
                // Each token is read as hex and then narrowed, so "A,FF" becomes the bytes 10 and
                // -1. A token that is not hex throws NumberFormatException, which printJob turns
                // into an "error" report.
                val bytes = commandCutPaper.split(",").map { it.toInt(16).toByte() }.toByteArray()
                mOutputStream?.write(bytes)
            }
        }
    }

    internal fun doKickCashDrawer(){
        val commandCashDrawer = mPrinter.commandCashDrawer
        // If no drawer command is configured, nothing is sent.
        if(commandCashDrawer!=null && !commandCashDrawer.isBlank()) {
            val bytes = commandCashDrawer.split(",").map { it.toInt(16).toByte() }.toByteArray()
            mOutputStream?.write(bytes)
        }
    }

    // Delay grows with the amount of data sent so the printer can finish first
    internal fun disconnectDevice(dataSize: Int, function: () -> Unit){
        // Handler() binds to the calling thread's Looper, so this needs a thread that has one;
        // printJob calls it inside uiThread. For 5000 bytes the delay is 1000 + 5000/50 = 1100 ms.
        Handler().postDelayed({
            disconnectDevice()
            function()
        }, 1000L+dataSize/50)
    }

    fun disconnectDevice() {
        // The sockets and stream are closed only while connected, but the stream reference and the
        // state are reset in every case.
        if (isConnected()) {
            if (mPrinter.connectionType == PrinterConnectionType.bluetooth) {
                mBluetoothSocket?.close()
            } else {
                mEthernetSocket?.close()
            }
            mOutputStream?.close()
        }
        mOutputStream = null
        connectState = PrinterConnectionState.new_
    }

}
