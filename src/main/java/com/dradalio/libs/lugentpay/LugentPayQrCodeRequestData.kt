/*
 * Groups the biller, reference, amount, store, terminal, merchant and access values for a QR code
 * request, all as strings.
 */
package com.dradalio.libs.lugentpay

data class LugentPayQrCodeRequestData(
    private val billerCode: String,
    private val billerID: String,
    private val ref1: String,
    private val ref2: String,
    private val amount: String,
    private val storeID: String,
    private val terminalID: String,
    private val merchantName: String,
    private val accessCode: String
)
