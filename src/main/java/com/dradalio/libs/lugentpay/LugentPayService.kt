/*
 * Builds payment requests for the LugentPay gateway and sends them asynchronously through
 * Retrofit, returning results to caller-supplied lambdas on the main thread. Each QR method
 * assembles the same request from the store's LugentPayConfig plus a reference and amount, picks
 * one LugentPayRequest endpoint, and passes the call to getGeneralPaymentData. That method relies
 * on doQrCodeRequest to sort each response into one of four outcomes. validateConfig reuses this
 * path with a fixed amount, and getPaymentInquiryData follows the parallel doInquiryRequest path.
 * The service URL and ref2 are fixed at construction, while a new HTTP client is built on every
 * lugentCaller read.
 */
package com.dradalio.libs.lugentpay

import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.firebase.pojo.LugentPayConfig
import java.util.Date
import java.util.Locale
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LugentPayService(var context: Context, private val lugentPayConfig: LugentPayConfig) {
    /**
     * Log tag for this class's own messages; LugentLogger writes HTTP traffic under the same
     * literal string.
     */
    val tag = "LugentPayService"

    private var merchantAccessCode = "12345"
    private var ref2: String
    private val serviceUrl: String

    var url1 = "https://develop.lugentpay.com:44093/"

    var url2 = "https://production.lugentpay.com:44083/"
    var url3 = "https://paymentgw.lugentpay.com:44083/"

    init {
        val biller_id = lugentPayConfig.biller_id
        // One specific biller id is sent to the url2 host; every other biller id, including null,
        // goes to url3.
        // The system property "lugentpay.url" (e.g. a gateway on this machine) overrides both hosts.
        serviceUrl = System.getProperty("lugentpay.url") ?: if (biller_id == "010753600037404") url2 else url3
        // ref2 is fixed per instance and sent with every QR request, e.g. store_id "s1" and
        // terminal_id "t2" give "POSMOJOS1T2"; a null id is appended as the text "null".
        ref2 = ("POSMOJO" + lugentPayConfig.store_id + lugentPayConfig.terminal_id).toUpperCase(Locale.getDefault())
    }

    /**
     * Builds a new OkHttpClient, LugentLogger and Retrofit proxy on every read, so clients and
     * their connection pools are not shared between requests.
     */
    private val lugentCaller: LugentPayRequest?
        get() {

            // COMPATIBLE_TLS allows older TLS versions and cipher suites. CLEARTEXT serves only a
            // plain http base URL, such as a "lugentpay.url" gateway on this machine.
            val client1 = OkHttpClient.Builder()
                .connectionSpecs(listOf(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                .addInterceptor(LugentLogger().interceptor)
                .build()
            client1.interceptors()

            // Callbacks on the main thread, as Retrofit does by itself only when the VM is Dalvik.
            return Retrofit.Builder()
                .client(client1)
                    .callbackExecutor(ContextCompat.getMainExecutor(context))
                    .baseUrl(serviceUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(LugentPayRequest::class.java)
        }

    fun validateConfig(function: (Boolean, String) -> Unit) {
        // The reference is "CHK" plus a 12-digit yyMMddHHmmss timestamp, so two checks in the same
        // second send the same reference.
        val refNo1 = "CHK" + DateTimeUtils.getSimpleDateFormat("yyMMddHHmmss").format(Date())
        // Validation is a real Thai QR request for amount "1.00", built from the same config
        // fields as a payment.
        val request = getLugentPayQrCodeRequestData(refNo1, "1.00")
        val call = lugentCaller?.getThaiQrPayment(request)
        if (call != null)
            doQrCodeRequest(call, object : OnQrCodeRequestCallback {
                override fun onResponse(apiQrCodeResult: LugentPayQrCodeResult) {
                    // Only responseCode "00" counts as valid; the message text comes from
                    // LugentPayResponseDesc with underscores turned into spaces and the first
                    // letter capitalised, e.g. a returned "invalid_biller" becomes "Invalid
                    // biller".
                    val status = apiQrCodeResult.responseCode == "00"
                    val msg = LugentPayResponseDesc(context).getResponseText(apiQrCodeResult.responseDesc).replace(
                        "_",
                        " "
                    ).capitalize()
                    function(status, msg)
                }


                // HTTP error, empty body and transport failure all report false with a fixed
                // English message; neither the error body nor the throwable is inspected.
                override fun onBodyError(responseBodyError: ResponseBody) {
                    function(false, "Error ResponseBody")
                }

                override fun onBodyErrorIsNull() {
                    function(false, "Error onBodyErrorIsNull")
                }

                override fun onFailure(t: Throwable) {
                    function(false, "Error Failure")

                }


            })
    }

    /**
     * The callback runs on a parsed body, an HTTP error body, an empty body or a transport
     * failure.
     */
    fun getThaiQrPaymentData(ref1: String, amount: String, function: (Boolean, String, LugentPayQrCodeResult?) -> Unit) {
        // All five QR methods differ only in the LugentPayRequest endpoint they call; the
        // callback's Boolean is true whenever a body parses, even if its responseCode is not "00".
        val request = getLugentPayQrCodeRequestData(ref1, amount)
        val call = lugentCaller?.getThaiQrPayment(request)
        if (call != null)
            getGeneralPaymentData(call, function)
    }

    fun getLinePayData(ref1: String, amount: String, function: (Boolean, String, LugentPayQrCodeResult?) -> Unit) {
        val request = getLugentPayQrCodeRequestData(ref1, amount)
        val call = lugentCaller?.getLinePay(request)
        if (call != null)
            getGeneralPaymentData(call, function)
    }

    fun getWeChatPayData(ref1: String, amount: String, function: (Boolean, String, LugentPayQrCodeResult?) -> Unit) {
        val request = getLugentPayQrCodeRequestData(ref1, amount)
        val call = lugentCaller?.getWeChatPay(request)
        if (call != null)
            getGeneralPaymentData(call, function)
    }

    fun getAliPayData(ref1: String, amount: String, function: (Boolean, String, LugentPayQrCodeResult?) -> Unit) {
        val request = getLugentPayQrCodeRequestData(ref1, amount)
        val call = lugentCaller?.getAliPay(request)
        if (call != null)
            getGeneralPaymentData(call, function)
    }

    fun getCreditCardPayData(ref1: String, amount: String, function: (Boolean, String, LugentPayQrCodeResult?) -> Unit) {
        val request = getLugentPayQrCodeRequestData(ref1, amount)
        val call = lugentCaller?.getCreditCardQrCode(request)
        if (call != null)
            getGeneralPaymentData(call, function)
    }

    /**
     * Each !! throws NullPointerException on the calling thread, before anything is enqueued, if
     * that config field is null.
     */
    private fun getLugentPayQrCodeRequestData(ref1: String, amount: String): LugentPayQrCodeRequestData {
        return LugentPayQrCodeRequestData(
            lugentPayConfig.biller_code!!,
            lugentPayConfig.biller_id!!,
            ref1,
            ref2,
            amount,
            lugentPayConfig.store_id!!,
            lugentPayConfig.terminal_id!!,
            lugentPayConfig.merchant_name!!,
            merchantAccessCode
        )
    }

    /**
     * Reduces the four outcomes to (true, "", result) on a parsed body and otherwise (false, a
     * fixed Thai message, null), so callers cannot tell an HTTP error from a network failure.
     */
    private fun getGeneralPaymentData(call: Call<LugentPayQrCodeResult>, function: (Boolean, String, LugentPayQrCodeResult?) -> Unit) {
        doQrCodeRequest(call, object : OnQrCodeRequestCallback {
            override fun onResponse(apiQrCodeResult: LugentPayQrCodeResult) {
                Log.d(tag, "getGeneralPaymentData" + apiQrCodeResult.qrCode)
                function(true, "", apiQrCodeResult)
            }

            override fun onBodyError(responseBodyError: ResponseBody) {
                Log.d(tag, "onBodyError")
                function(false, "ไม่ทราบสาเหตุ", null)
            }

            override fun onBodyErrorIsNull() {
                Log.d(tag, "onBodyErrorIsNull")
                function(false, "ไม่ทราบสาเหตุ", null)
            }

            override fun onFailure(t: Throwable) {
                function(false, "ไม่ทราบสาเหตุ", null)
            }

        })
    }

    /**
     * Exactly one OnQrCodeRequestCallback method runs per call, on the main executor set in
     * lugentCaller. Retrofit gives a body only for 2xx replies; e.g. a 500 reply has a null body
     * and an error body, so onBodyError runs, while a 2xx reply with no content reaches
     * onBodyErrorIsNull.
     */
    private fun doQrCodeRequest(caller: Call<LugentPayQrCodeResult>, onRequestCallback: OnQrCodeRequestCallback) {
        caller.enqueue(object : Callback<LugentPayQrCodeResult> {
            override fun onFailure(call: Call<LugentPayQrCodeResult>, t: Throwable) {
                Log.e(tag, Log.getStackTraceString(t))
                onRequestCallback.onFailure(t)
            }

            override fun onResponse(call: Call<LugentPayQrCodeResult>, response: Response<LugentPayQrCodeResult>) {
                val result = response.body()
                Log.d(tag, result.toString())
                if (result == null) {
                    val body = response.errorBody()
                    if (body != null) {
                        onRequestCallback.onBodyError(body)
                    } else {
                        onRequestCallback.onBodyErrorIsNull()
                    }
                } else {
                    onRequestCallback.onResponse(result)
                }
            }
        })
    }

    /**
     * One method per outcome of doQrCodeRequest: parsed body, HTTP error body, neither, or
     * transport failure.
     */
    interface OnQrCodeRequestCallback {
        fun onResponse(apiQrCodeResult: LugentPayQrCodeResult)
        fun onBodyError(responseBodyError: ResponseBody)
        fun onBodyErrorIsNull()
        fun onFailure(t: Throwable)
    }




    /**
     * The inquiry sends only the transaction id and merchantAccessCode; function runs only when a
     * response body parses, and the other three outcomes reach handlers with empty bodies.
     */
    fun getPaymentInquiryData(transactionId: String, function: (LugentPayInquiryResult) -> Unit) {
        val request = LugentPayInquiryRequestData(transactionId, merchantAccessCode)
        val call = lugentCaller?.checkPayment(request)
        if (call != null)
            doInquiryRequest(call, object : OnInquiryRequestCallback {
                override fun onResponse(apiInquiryResult: LugentPayInquiryResult) {
                    Log.d(tag, "transactionId" + apiInquiryResult.transactionId)
                    function.invoke(apiInquiryResult)
                }

                override fun onBodyError(responseBodyError: ResponseBody) {

                }

                override fun onBodyErrorIsNull() {

                }

                override fun onFailure(t: Throwable) {

                }

            })
    }

    /**
     * Same dispatch as doQrCodeRequest, typed for LugentPayInquiryResult.
     */
    private fun doInquiryRequest(caller: Call<LugentPayInquiryResult>, onRequestCallback: OnInquiryRequestCallback) {
        caller.enqueue(object : Callback<LugentPayInquiryResult> {
            override fun onFailure(call: Call<LugentPayInquiryResult>, t: Throwable) {
                Log.e(tag, Log.getStackTraceString(t))
                onRequestCallback.onFailure(t)
            }

            override fun onResponse(call: Call<LugentPayInquiryResult>, response: Response<LugentPayInquiryResult>) {
                val result = response.body()
                Log.d(tag, result.toString())
                if (result == null) {
                    val body = response.errorBody()
                    if (body != null) {
                        onRequestCallback.onBodyError(body)
                    } else {
                        onRequestCallback.onBodyErrorIsNull()
                    }
                } else {
                    onRequestCallback.onResponse(result)
                }
            }
        })
    }

    interface OnInquiryRequestCallback {
        fun onResponse(apiInquiryResult: LugentPayInquiryResult)
        fun onBodyError(responseBodyError: ResponseBody)
        fun onBodyErrorIsNull()
        fun onFailure(t: Throwable)
    }

    /**
     * Wraps an HttpLoggingInterceptor that sends each logged line to Logcat at debug level.
     */
    class LugentLogger {

        var interceptor: HttpLoggingInterceptor

        init {
            interceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                override fun log(message: String) {
                    Log.d("LugentPayService", message)
                }
            })
            // BODY level logs headers plus complete request and response bodies.
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
        }

        /**
         * Changes only this instance's interceptor; lugentCaller creates a new LugentLogger for
         * each client, so a level set here does not reach clients built later.
         */
        fun setLevel(body: HttpLoggingInterceptor.Level) {
            interceptor.setLevel(body)
        }


    }
}
