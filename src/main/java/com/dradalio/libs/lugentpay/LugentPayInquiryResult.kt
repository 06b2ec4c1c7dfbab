/*
 * Holds an inquiry reply; Gson maps res_code and res_desc to responseCode and responseDesc.
 */
package com.dradalio.libs.lugentpay

import com.google.gson.annotations.SerializedName

data class LugentPayInquiryResult(
    @SerializedName("res_code") var responseCode: String,
    @SerializedName("res_desc") var responseDesc: String,
    var transactionId : String,
    var paymentId : String
)
