package com.dradalio.libs.lugentpay

/**
 * Holds string identifiers for five payment channels, from Thai QR to LINE Pay.
 */
object LugentPayChannel {
    const val ThaiQrPayment = "thai_qr_payment"
    const val CreditCard = "credit_card"
    const val AliPay = "ali_pay"
    const val WeChatPay = "we_chat_pay"
    const val LinePay = "line_pay"
}
