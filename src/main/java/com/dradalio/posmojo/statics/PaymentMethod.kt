package com.dradalio.posmojo.statics

/**
 * Two payment methods: cash and QR payment.
 */
enum class PaymentMethod {
    cash,
    qr_pay,
}
