/*
 * Gson-parsed QR payment reply; only res_desc and res_code come from differently named JSON keys.
 */
package com.dradalio.libs.lugentpay

import com.google.gson.annotations.SerializedName

data class LugentPayQrCodeResult(
    @SerializedName(value = "res_desc")
    var responseDesc: String,
    var qrCode: String,
    @SerializedName(value = "res_code")
    var responseCode: String,
    var transactionId: String
)
