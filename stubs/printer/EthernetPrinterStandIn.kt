// Stand-in for an ESC/POS network printer (a device, not on this machine): a TCP listener on 127.0.0.1 at the
// printer port the app dials (PrinterAgent connects to port 9100 of the printer's typed address). It accepts every
// connection the app opens and keeps all bytes it receives, in arrival order, so a run or a test can read back what
// was printed, cut and kicked (the cash-drawer kick is the byte string the printer row holds, e.g. "1B,70,00").
// Binding fails with java.net.BindException when the port is taken.
package printer

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

class EthernetPrinterStandIn(port: Int = PORT) : Closeable {

    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName(ADDRESS), port))
    }
    private val bytes = ByteArrayOutputStream()
    private val clients = ArrayList<Socket>()
    private var accepted = 0

    /** Connections accepted so far; the app opens one per instant print job. */
    val connectionCount: Int
        get() = synchronized(this) { accepted }

    init {
        Thread({ acceptLoop() }, "EthernetPrinterStandIn").apply { isDaemon = true }.start()
    }

    /** Every byte received so far, from all connections, in arrival order. */
    fun received(): ByteArray = synchronized(this) { bytes.toByteArray() }

    /** Forgets what was received. */
    fun clear() = synchronized(this) { bytes.reset() }

    /** Stops listening and closes the open connections. */
    override fun close() {
        server.close()
        synchronized(this) { clients.toList() }.forEach { it.close() }
    }

    private fun acceptLoop() {
        while (!server.isClosed) {
            val socket = try {
                server.accept()
            } catch (e: IOException) {
                return
            }
            synchronized(this) {
                clients.add(socket)
                accepted++
            }
            Thread({ readLoop(socket) }, "EthernetPrinterStandIn-client").apply { isDaemon = true }.start()
        }
    }

    private fun readLoop(socket: Socket) {
        val buffer = ByteArray(4096)
        try {
            socket.getInputStream().use { input ->
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    synchronized(this) { bytes.write(buffer, 0, n) }
                }
            }
        } catch (e: IOException) {
            // The app or close() ended the connection.
        } finally {
            synchronized(this) { clients.remove(socket) }
            socket.close()
        }
    }

    companion object {
        /** The raw printing port PrinterAgent dials. */
        const val PORT = 9100
        const val ADDRESS = "127.0.0.1"
    }
}
