/*
 * Mutable holder for the money totals, payment choice and checkout time of a bill being submitted;
 * every amount starts at 0.0 and callers set fields directly.
 */
package com.dradalio.posmojo.models

import com.dradalio.posmojo.statics.PaymentMethod
import com.dradalio.posmojo.statics.QrPayType

import java.util.Date

class BillSubmitParams {
    var moneyChange = 0.0
    var moneyReceive = 0.0
    var moneyAmount = 0.0
    var moneyDiscount = 0.0
    var moneyDiscountWholesale = 0.0
    var moneyDiscountPromotion = 0.0
    var qrPayType: QrPayType? = null
    var moneyIncome = 0.0
    /**
     * Defaults to cash, with an empty reference.
     */
    var paymentMethod: PaymentMethod = PaymentMethod.cash
    var paymentRef: String = ""
    var checkoutAt: Date? = null

    /** A negative discount, or one that pushes income below zero. */
    fun hasInvalidDiscount() = moneyDiscount < 0 || (moneyDiscount > 0 && moneyIncome < 0)
}
