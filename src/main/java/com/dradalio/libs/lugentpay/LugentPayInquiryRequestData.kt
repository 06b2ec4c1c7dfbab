/*
 * Holds the transaction id and access code for a payment inquiry.
 */
package com.dradalio.libs.lugentpay

data class LugentPayInquiryRequestData(
    private val transactionId: String,
    private val accessCode : String
)
