/*
 * Opens a link to one POS printer over Bluetooth, USB or a TCP socket, chosen by the printer's
 * connection type, and sends it a print job held in a PrintCommandBuilder. connectPrinter opens
 * the link off the main thread and stores the outcome in connectState, which waitForCanPrint
 * polls. printJob then writes a fixed setup sequence, the built commands once per copy with a cut
 * after each, an optional drawer kick and a closing command, and clears the builder. Bluetooth and
 * Ethernet write through the shared mOutputStream, while USB uses bulk transfers on a connection
 * opened only after a permission broadcast arrives. instantPrintJob chains disconnect, connect and
 * print for a one-off job.
 */
package com.dradalio.libs.posprinterservice

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Parcelable
import android.util.Log

import com.dradalio.posmojo.sqlite.pojo.PosPrinter

import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PrinterAgent(val context: Context, val mPrinter: PosPrinter) {

    private val tag:String = "PrinterAgent"
    var printCommandBuilder: PrintCommandBuilder
    /**
     * Starts as new_ and only connectPrinter's callbacks move it to connected or fail;
     * waitForCanPrint treats any other value as still pending.
     */
    var connectState: PrinterConnectionState
    private var mBluetoothSocket: BluetoothSocket? = null
    private var mEthernetSocket: Socket? = null
    /**
     * Shared by the Bluetooth and Ethernet paths and null until one of them connects; printJob
     * rejects non-USB jobs while it is null.
     */
    private var mOutputStream: OutputStream? = null


    init {
        printCommandBuilder = PrintCommandBuilder()
        connectState = PrinterConnectionState.new_
    }

    fun connectPrinter(function: (result: Boolean) -> Unit) {
        val connectionType = mPrinter.connectionType
        // Any type other than bluetooth or usb, including null, takes the Ethernet path.
        when (connectionType) {
            PrinterConnectionType.bluetooth -> connectPrinterBluetooth { result ->
                connectState = when (result) {
                    true -> PrinterConnectionState.connected
                    false -> PrinterConnectionState.fail
                }
                function(result)
            }
            PrinterConnectionType.usb -> {
                // This catch only sees exceptions thrown while the permission request is being set
                // up; the real USB result arrives later through usbInvoke.
                try {
                    connectPrinterUsb { result ->
                        connectState = when (result) {
                            true -> PrinterConnectionState.connected
                            false -> PrinterConnectionState.fail
                        }
                        function(result)
                    }
                } catch (e: Exception) {
                    function(false)
                }
            }
            else -> connectPrinterEthernet { result ->
                connectState = when(result) {
                    true -> PrinterConnectionState.connected
                    false -> PrinterConnectionState.fail
                }
                function(result)
            }
        }
    }

    /**
     * Polls connectState on a background thread, so the callback runs off the main thread. The
     * first check is immediate and later ones are one second apart. If the state stays pending,
     * attempt 21 exceeds the limit of 20 and false is reported after about 20 seconds.
     */
    fun waitForCanPrint(function: (result: Boolean) -> Unit) {
        var attempt = 0
        var mustStop = false
        val attemptLimit = 20
        doAsync {
            while(!mustStop) {
                if (attempt > 0) {
                    Thread.sleep(1000)
                }
                attempt++
                mustStop = when(connectState) {
                    PrinterConnectionState.connected -> {
                        function(true); true }
                    PrinterConnectionState.fail -> {
                        function(false); true }
                    else -> {
                        if (attempt > attemptLimit) {
                            function(false); true
                        }
                        else {
                            false
                        }
                    }
                }
            }
        }
    }

// CHECK_CONNECTION
    private fun isConnected(): Boolean {
        // Bluetooth checks its own socket, USB checks whether a device connection was opened, and
        // every other type checks the Ethernet socket. A socket that was never created counts as
        // not connected.
        return if (mPrinter.connectionType == PrinterConnectionType.bluetooth) mBluetoothSocket?.isConnected ?: false
        else if (mPrinter.connectionType == PrinterConnectionType.usb) this::mUsbDeviceConnection.isInitialized
        else mEthernetSocket?.isConnected ?: false
    }
    /**
     * Finds the paired device whose address matches the printer's, then opens an RFCOMM socket to
     * it off the main thread.
     */
    private fun connectPrinterBluetooth(function: (result: Boolean) -> Unit) {
        Log.d(tag, "Opening Bluetooth Printer : ${mPrinter.name}")
        val bluetoothDevice = BluetoothHelper.getBluetoothList(
                context,
                BluetoothAdapter.getDefaultAdapter()).filter { device ->
            mPrinter.address == device.address
        }.firstOrNull()

        // When no listed device has the printer's address, the callback reports false.
        if (bluetoothDevice != null) {
            doAsync {
                val PRINTER_UUID = "00001101-0000-1000-8000-00805f9b34fb"

                // A new socket is created on every call and replaces the previous reference.
                mBluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(PRINTER_UUID))
                try {
                    mBluetoothSocket?.let { socket ->
                        if (socket.isConnected == false) {
                            // connect blocks this background thread until the link is up or
                            // throws.
                            socket.connect()
                        }
                        mOutputStream = socket.outputStream
                    }
                    // Called on the background thread, not posted to the UI thread.
                    function(true)
                } catch (e: Exception) {
                    // Close errors are swallowed so the failure callback is always reached.
                    try { mBluetoothSocket?.close() } catch (ignored: Exception) {}
                    function(false)
                }
            }
        } else function(false)
    }

    /**
     * Creates a new socket on each call and connects to the printer address on port 9100, waiting
     * up to 90000 ms (90 seconds) before the connect throws.
     */
    private fun connectPrinterEthernet(function: (result : Boolean) -> Unit) {
        Log.d(tag, "Opening Ethernet Printer : ${mPrinter.name}")
        doAsync {
            try {
                mEthernetSocket = Socket()
                mEthernetSocket?.let { socket ->
                    socket.connect(InetSocketAddress(mPrinter.address, 9100), 90000)
                    mOutputStream = socket.getOutputStream()
                }
                uiThread {
                    // onPrinterReady only logs; function(true) below does not wait for it to run.
                    onPrinterReady(mPrinter)
                }
                function(true)
            }
            catch(e : Exception) {
                Log.d(tag, "onOpenPrinterError ", e)
                try { mEthernetSocket?.close() } catch (ignored: Exception) {}
                function(false)
            }
        }
    }
    private fun onPrinterReady(mPrinter: PosPrinter) {
        Log.d(tag,"Printer Ready : ${mPrinter.name}")
    }
    /**
     * Drops any existing link first, then reconnects and prints one job with no drawer kick,
     * disconnecting when finished.
     */
    fun instantPrintJob(function: (result: Boolean, msg: String) -> Unit) {
        disconnectDevice()
        connectPrinter { result ->
            if (result) {
                printJob(false, true) { result, msg ->
                    function(result, msg)
                }
            }
            else {
                function(false, "Connection Fail")
            }
        }
    }
    /**
     * Writes to whatever stream is already open; when mOutputStream is null the null-checked
     * writes do nothing and the callback still receives true.
     */
    fun kickDrawer(function: (result : Boolean, msg: String) -> Unit) {
        doAsync {
            try {
                this@PrinterAgent.mOutputStream?.write(PrinterCommands.INIT)
                this@PrinterAgent.mOutputStream?.write(PrinterCommands.CASH_DRAWER_KICK_2)
                this@PrinterAgent.mOutputStream?.flush()
                uiThread { function(true, "Kick OK") }
            } catch (e: Exception) {
                Log.d(tag, "kickDrawer Error ", e)
                uiThread { function(false, "error") }
            }
        }
    }
    /**
     * USB jobs go to printJobUsb; other types need mOutputStream from a prior successful connect.
     */
    fun printJob(toKickCashDrawer: Boolean, disconnectOnFinish: Boolean, function: (result: Boolean, msg: String) -> Unit) {
        if (this.mPrinter.connectionType == PrinterConnectionType.usb) {
            printJobUsb(toKickCashDrawer, disconnectOnFinish, function)
        }
        else {
            if (this.mOutputStream != null) {
                // Sums the values writeTo returns so the delayed disconnect can wait longer for
                // bigger jobs.
                var dataSize = 0
                doAsync {
                    try {
                        mOutputStream?.flush()
                        mOutputStream?.write(PrinterCommands.INIT)
                        mOutputStream?.write(PrinterCommands.CLOSE_MULTIBYTE)
                        mOutputStream?.write(PrinterCommands.SELECT_CHAR_CODE_THAI)
                        mOutputStream?.write(PrinterCommands.FEED_LINE)
                        // A null printCopy throws and ends in the error callback; zero copies
                        // still send the setup and closing commands.
                        for (i in 0 until mPrinter.printCopy!!) {
                            dataSize += printCommandBuilder.writeTo(mOutputStream!!)
                            doCutPaper()
                        }
                        if (toKickCashDrawer) {
                            doKickCashDrawer()
                        }
                        mOutputStream?.write(PrinterCommands.ESC_ENTER)
                        mOutputStream?.flush()
                        // The builder is cleared only on success, so after an error its content
                        // can be sent again.
                        printCommandBuilder.clear()
                        if (disconnectOnFinish) {
                            uiThread {
                                // Disconnects after a delay so the printer can take in the
                                // buffered bytes before the socket closes.
                                disconnectDevice(dataSize) {
                                    function(true, "Print OK")
                                }
                            }
                        } else {
                            uiThread { function(true, "Print OK") }
                        }
                    }
                    catch (e: Exception) {
                        Log.d(tag, "printJob Error ", e)
                        if (disconnectOnFinish) try { disconnectDevice() } catch (ignored: Exception) {}
                        // Unlike the success path, this callback runs on the background thread.
                        function(false, "error")
                    }
                }
            } else {
                function(false, "cannot Open Printer")
            }
        }
    }

    /**
     * A blank or null custom command falls back to FEED_PAPER_AND_CUT. Otherwise the string is
     * read as comma-separated hex bytes, e.g. "41,FF" becomes 0x41 and -1 (255 as a signed byte).
     * A token with spaces or non-hex text throws NumberFormatException, which ends the job as an
     * error.
     */
    private fun doCutPaper() {
        if (mPrinter.commandCutPaper.isNullOrBlank()) {
            mOutputStream?.write(PrinterCommands.FEED_PAPER_AND_CUT)
        } else {
            mPrinter.commandCutPaper?.let { commandCutPaper ->
                if (commandCutPaper.isNotBlank()) {
                    mOutputStream?.write(commandCutPaper.split(",").map { it.toInt(16).toByte() }.toByteArray())
                }
            }
        }
    }
    /**
     * Uses only the printer's custom command, parsed like the cut command; when it is null or
     * blank, nothing is written.
     */
    private fun doKickCashDrawer() {
        mPrinter.commandCashDrawer?.let { commandCashDrawer ->
            if (commandCashDrawer.isNotBlank()) {
                val string = commandCashDrawer
                mOutputStream?.write(string.split(",").map { it.toInt(16).toByte() }.toByteArray())
            }
        }
    }
    /**
     * The delay is 1000 ms plus dataSize / 50 with integer division, e.g. 10000 bytes waits 1200
     * ms. Handler() binds to the calling thread's looper, here the UI thread because the caller
     * runs inside uiThread.
     */
    private fun disconnectDevice(dataSize : Int, function: () -> Unit) {
        Handler().postDelayed({
            disconnectDevice()
            function()
        }, 1000 + dataSize / 50L)
    }
    /**
     * Does nothing unless isConnected reports a live link. Sockets and streams are closed, but
     * their fields keep their references.
     */
    fun disconnectDevice() {
        if (isConnected()) {
            when (mPrinter.connectionType) {
                PrinterConnectionType.bluetooth -> {
                    mBluetoothSocket?.close()
                    mOutputStream?.close()
                }
                PrinterConnectionType.ethernet -> {
                    mEthernetSocket?.close()
                    mOutputStream?.close()
                }
                PrinterConnectionType.usb -> {
                    mUsbDeviceConnection.close()
                }
                null -> {}
            }
        }
    }

    private var mUsbDevice: UsbDevice? = null
    /**
     * Set by connectPrinterUsb before the receiver uses it to open the device.
     */
    private lateinit var mUsbManager: UsbManager
    /**
     * Assigned only in the receiver; reading it before a successful permission grant throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mUsbDeviceConnection: UsbDeviceConnection
    private var mUsbInterface: UsbInterface? = null
    private lateinit var mUsbEndPoint: UsbEndpoint
    /**
     * Holds the callback of the most recent connectPrinterUsb call; the receiver reports the USB
     * outcome through it.
     */
    var usbInvoke: (Boolean) -> Unit = { }

    /**
     * Completes the USB connection once the permission broadcast arrives.
     */
    private val mUsbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if ("action_usb_permission" == intent!!.action) {
                // Unregisters on the first matching broadcast so each registration in
                // connectPrinterUsb handles one result.
                this@PrinterAgent.context.unregisterReceiver(this)
                try {
                    mUsbDevice = intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE) as UsbDevice
                    // Uses the first interface and its first endpoint as the write target; any
                    // exception in these steps reports false.
                    mUsbInterface = mUsbDevice!!.getInterface(0)
                    mUsbEndPoint = mUsbInterface!!.getEndpoint(0)
                    mUsbDeviceConnection = mUsbManager.openDevice(mUsbDevice)
                    // The force flag true detaches a kernel driver holding the interface so this
                    // app can claim it.
                    mUsbDeviceConnection.claimInterface(mUsbInterface, true)
                    usbInvoke(true)
                } catch (e: Exception) {
                    usbInvoke(false)
                }

            } else
                usbInvoke(false)
        }
    }
    /**
     * Matches the device by comparing its deviceName with the printer address, and the last match
     * wins. It then registers the receiver and asks the user for permission. The result comes back
     * through the broadcast, not through a return value.
     */
    private fun connectPrinterUsb(function: (result: Boolean) -> Unit) {
        usbInvoke = function
        Log.d(tag, "Opening USB Printer : ${mPrinter.name}")
        mUsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = mUsbManager.getDeviceList()
        for ((key, value) in deviceList) {
            Log.d(tag, "Device : $key $value")
            if (value.deviceName == mPrinter.address) {
                mUsbDevice = value
            }
        }
        val mPermissionIntent = PendingIntent.getBroadcast(context, 0, Intent("action_usb_permission"), 0)
        val filter = IntentFilter("action_usb_permission")
        context.registerReceiver(mUsbReceiver, filter)
        mUsbManager.requestPermission(mUsbDevice, mPermissionIntent)
    }
    /**
     * Each write sends the whole array in one bulk transfer with a timeout argument of 0.
     */
    class UsbOutputStream(private val usbDeviceConnection: UsbDeviceConnection, var usbEndpoint: UsbEndpoint) {
        fun write(command: ByteArray) {
            usbDeviceConnection.bulkTransfer(usbEndpoint, command, command.size, 0)
        }
    }
    /**
     * Follows the same order as printJob but always sends FEED_PAPER_AND_CUT and
     * CASH_DRAWER_KICK_2, ignoring the printer's custom commands. The disconnect here happens
     * without a delay.
     */
    private fun printJobUsb(toKickCashDrawer: Boolean, disconnectOnFinish: Boolean, function: (result: Boolean, msg: String) -> Unit) {
        // Reads the lateinit USB fields outside the try, so calling this before the receiver has
        // opened the connection throws instead of reaching the error callback.
        val mUsbOutputStream = UsbOutputStream(mUsbDeviceConnection, mUsbEndPoint)
        doAsync {
            try {
                mUsbOutputStream.write(PrinterCommands.INIT)
                mUsbOutputStream.write(PrinterCommands.CLOSE_MULTIBYTE)
                mUsbOutputStream.write(PrinterCommands.SELECT_CHAR_CODE_THAI)
                mUsbOutputStream.write(PrinterCommands.FEED_LINE)
                for (i in 0 until mPrinter.printCopy!!) {
                    printCommandBuilder.writeTo(mUsbDeviceConnection, mUsbEndPoint)
                    mUsbOutputStream.write(PrinterCommands.FEED_PAPER_AND_CUT)
                }
                if (toKickCashDrawer) {
                    mUsbOutputStream.write(PrinterCommands.CASH_DRAWER_KICK_2)
                }
                mUsbOutputStream.write(PrinterCommands.ESC_ENTER)
                printCommandBuilder.clear()
                if (disconnectOnFinish) {
                    uiThread {
                        disconnectDevice()
                        function(true, "Print OK")
                    }
                }
                else {
                    uiThread { function(true, "Print OK") }
                }
            } catch (e: Exception) {
                Log.d(tag, "onOpenPrinterError ", e)
                uiThread { function(false, "cannot Open Printer") }
            }
        }
    }
}
