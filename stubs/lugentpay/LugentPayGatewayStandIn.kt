// Stand-in for the LugentPay payment gateway (its hosts can't be reached here): a small HTTP server on this
// machine's loopback address and an ephemeral port (the JDK's com.sun.net.httpserver) answering the two kinds of
// call the app makes (LugentPayRequest): a QR request per channel, whose QR payload is built from the request's
// biller id, refs and amount, and check-payment, which answers "00" once a test has marked that QR's ref1 paid
// (markPaid) and "01" / "confirm not found" before. The app is pointed at it by the system property
// "lugentpay.url" = baseUrl.
package lugentpay

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class LugentPayGatewayStandIn {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val refByTransactionId = ConcurrentHashMap<String, String>()
    private val paidRefs = ConcurrentHashMap.newKeySet<String>()
    private val lastId = AtomicLong()

    /** For the "lugentpay.url" property, e.g. http://127.0.0.1:41234/ */
    val baseUrl: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        // /cubems/msh/bpms/lugentpay/qrrequest/{thaiqr|botqr|alipay|linepay|wechatpay|creditcard|waves}
        server.createContext("/cubems/msh/bpms/lugentpay/qrrequest/") { answer(it, qrRequest(read(it))) }
        server.createContext("/cubems/msh/rest/lugentpay/checkpayment") { answer(it, checkPayment(read(it))) }
    }

    fun start(): LugentPayGatewayStandIn {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    /** The customer has paid the QR requested with this ref1. */
    fun markPaid(ref1: String) {
        paidRefs.add(ref1)
    }

    private fun qrRequest(body: JsonObject): Map<String, String> {
        val billerId = body.text("billerID")
        val billerCode = body.text("billerCode")
        val ref1 = body.text("ref1")
        // the descriptions the gateway answers with (LugentPayResponseDesc knows them)
        val error = when {
            billerId.isEmpty() -> "invalid billerID must be enter"
            billerId.length != 15 -> "invalid billerID length must be 15"
            billerCode.isEmpty() -> "invalid billerCode must be enter"
            billerCode.length != 3 -> "invalid billerCode length must be 3"
            body.text("storeID").isEmpty() -> "invalid storeID must be enter"
            body.text("terminalID").isEmpty() -> "invalid terminalID must be enter"
            ref1.length > 20 -> "invalid ref1 length more than 20"
            else -> null
        }
        if (error != null) return mapOf("res_code" to "01", "res_desc" to error, "qrCode" to "", "transactionId" to "")

        val transactionId = "TX" + lastId.incrementAndGet().toString().padStart(10, '0')
        refByTransactionId[transactionId] = ref1
        return mapOf(
            "res_code" to "00", "res_desc" to "success", "transactionId" to transactionId,
            "qrCode" to thaiQrPayload(billerId, ref1, body.text("ref2"), body.text("amount"), body.text("merchantName"))
        )
    }

    private fun checkPayment(body: JsonObject): Map<String, String> {
        val transactionId = body.text("transactionId")
        val ref1 = refByTransactionId[transactionId]
        return if (ref1 != null && ref1 in paidRefs)
            mapOf("res_code" to "00", "res_desc" to "success", "transactionId" to transactionId, "paymentId" to "PAY$ref1")
        else
            mapOf("res_code" to "01", "res_desc" to "confirm not found", "transactionId" to transactionId, "paymentId" to "")
    }

    /**
     * EMVCo merchant-presented QR for a Thai bill payment: tag 30 carries the biller id and the two refs, 54 the
     * amount in baht (currency 764), 63 the CRC-16/CCITT of everything before it.
     */
    private fun thaiQrPayload(billerId: String, ref1: String, ref2: String, amount: String, merchantName: String): String {
        fun tlv(tag: String, value: String) = if (value.isEmpty()) "" else tag + value.length.toString().padStart(2, '0') + value
        val billPayment = tlv("00", "A000000677010112") + tlv("01", billerId) + tlv("02", ref1) + tlv("03", ref2)
        val payload = tlv("00", "01") + tlv("01", "12") + tlv("30", billPayment) + tlv("53", "764") +
                tlv("54", amount) + tlv("58", "TH") + tlv("59", merchantName.take(25)) + "6304"
        var crc = 0xFFFF
        for (b in payload.toByteArray()) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        }
        return payload + "%04X".format(crc and 0xFFFF)
    }

    private fun JsonObject.text(key: String): String =
        get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""

    private fun read(exchange: HttpExchange): JsonObject =
        gson.fromJson(exchange.requestBody.readBytes().toString(Charsets.UTF_8), JsonObject::class.java) ?: JsonObject()

    private fun answer(exchange: HttpExchange, result: Map<String, String>) {
        val bytes = gson.toJson(result).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
