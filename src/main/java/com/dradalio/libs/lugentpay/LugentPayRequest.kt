/*
 * Retrofit service in which each method POSTs a JSON body to a fixed path and returns an
 * unexecuted Call that the caller must enqueue or execute. Seven QR methods share
 * LugentPayQrCodeRequestData and LugentPayQrCodeResult and differ only in their final path
 * segment. checkPayment alone uses its own request and result types.
 */
package com.dradalio.libs.lugentpay

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface LugentPayRequest {
    /**
     * The leading slash makes Retrofit resolve the path from the base URL's host root, so any path
     * in the base URL is dropped.
     */
    @Headers("Content-Type:application/json")
    @POST("/cubems/msh/rest/lugentpay/checkpayment")
    fun checkPayment(@Body body: LugentPayInquiryRequestData): Call<LugentPayInquiryResult>

    /**
     * Unlike checkPayment, the QR endpoints live under bpms rather than rest.
     */
    @Headers("Content-Type:application/json")
    @POST("/cubems/msh/bpms/lugentpay/qrrequest/alipay")
    fun getAliPay(@Body body: LugentPayQrCodeRequestData): Call<LugentPayQrCodeResult>

    @Headers("Content-Type:application/json")
    @POST("/cubems/msh/bpms/lugentpay/qrrequest/botqr")
    fun getCrossBankBillPayment(@Body body: LugentPayQrCodeRequestData): Call<LugentPayQrCodeResult>

    @Headers("Content-Type:application/json")
    @POST("/cubems/msh/bpms/lugentpay/qrrequest/creditcard")
    fun getCreditCardQrCode(@Body body: LugentPayQrCodeRequestData): Call<LugentPayQrCodeResult>

    @Headers("Content-Type:application/json")
    @POST("/cubems/msh/bpms/lugentpay/qrrequest/linepay")
    fun getLinePay(@Body body: LugentPayQrCodeRequestData): Call<LugentPayQrCodeResult>

    @Headers("Content-Type:application/json")
    @POST("/cubems/msh/bpms/lugentpay/qrrequest/thaiqr")
    fun getThaiQrPayment(@Body body: LugentPayQrCodeRequestData): Call<LugentPayQrCodeResult>

    @Headers("Content-Type:application/json")
    @POST("/cubems/msh/bpms/lugentpay/qrrequest/waves")
    fun getWavesPay(@Body body: LugentPayQrCodeRequestData): Call<LugentPayQrCodeResult>

    @Headers("Content-Type:application/json")
    @POST("/cubems/msh/bpms/lugentpay/qrrequest/wechatpay")
    fun getWeChatPay(@Body body: LugentPayQrCodeRequestData): Call<LugentPayQrCodeResult>
}
