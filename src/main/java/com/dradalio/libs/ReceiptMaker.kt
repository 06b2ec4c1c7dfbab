/*
 * Turns one checked-out bill into a Receipt: shop details, bill details and money totals are
 * copied across as given, and the checkout date is turned into a labelled text. Each bill row
 * becomes one receipt item. Counts of products and quantity are added only when summaries are on.
 * When wholesale pricing is on, findDiscount picks the quantity tier each row reaches, and a
 * wholesale line records the per-unit and total savings against the row's list price.
 */
package com.dradalio.libs

import com.dradalio.base.toHumanDateTime
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.Product
import com.dradalio.posmojo.statics.PaymentMethod
import com.dradalio.posmojo.statics.QrPayType
import java.util.Date

class ReceiptMaker {

    companion object {

        fun makeReceipt(
            logoUrl: String,
            businessName: String,
            businessAddress: String,
            phoneNumber: String,
            taxId: String,

            billNo: String,
            diningTableId: String,
            diningTableName: String,
            checkoutAt: Date,
            cashierOfficer: String,
            customerName: String,

            footer: String,

            payment_method: PaymentMethod?,
            payment_qr_pay_type: QrPayType?,

            promotionText: String,

            moneyAmount: Double,
            moneyDiscount: Double,
            moneyDiscountPromotion: Double,
            moneyDiscountWholesale: Double,
            moneyIncome: Double,
            moneyReceive: Double,
            moneyChange: Double,

            billItemRows: ArrayList<BillItemRow>,

            summaryItemEnable: Boolean,
            wholesaleEnable: Boolean

        ): Receipt {

            val r = Receipt()

            r.logoUrl = logoUrl
            r.businessName = businessName
            r.businessAddress = businessAddress
            r.phoneNumber = phoneNumber
            r.taxId = taxId

            r.billNo = billNo
            r.diningTableId = diningTableId
            r.diningTableName = diningTableName
            // The date is stored as ready-made display text with a fixed Thai label in front, not
            // as a Date.
            r.checkoutAt = "วันที่ : ${checkoutAt.toHumanDateTime()}"
            r.cashierOfficer = cashierOfficer

            r.footer = footer
            r.paymentMethod = payment_method
            r.promotionText = promotionText
            r.customerName = customerName

            r.moneyAmount = moneyAmount
            r.moneyDiscount = moneyDiscount
            r.moneyDiscountPromotion = moneyDiscountPromotion
            r.moneyDiscountWholesale = moneyDiscountWholesale
            r.moneyIncome = moneyIncome
            r.moneyReceive = moneyReceive
            r.moneyChange = moneyChange


            // Example: rows with qty 2, 1.5 and null give sumProduct 3 and sumQty 3.5, because a
            // missing qty counts as 0; with summaries off both stay null.
            if (summaryItemEnable) {
                r.sumProduct = billItemRows.size
                r.sumQty = billItemRows.sumByDouble { it.data.qty ?: 0.0 }
            } else {
                r.sumProduct = null
                r.sumQty = null
            }


            billItemRows.forEach { row: BillItemRow ->

                r.receiptItems.add(
                    Receipt.ReceiptItem(
                        name = row.data.product_name,
                        price = row.data.price,
                        qty = row.data.qty,
                        amount = row.data.amount
                    )
                )

                r.wholesaleEnable = wholesaleEnable
                // When this flag is on, every row must have non-null qty and price_q, or the !!
                // operators throw a NullPointerException.
                if (wholesaleEnable) {
                    // Rows that reach no tier get no wholesale line. Example: price 10 with tiers
                    // (qty 5 at 9, qty 10 at 8) and qty 7 gives a unit price of 9, a discount of 1
                    // and amountDiscount 7.
                    findDiscount(row.data.qty!!, row.data.price_q!!)?.let { discountUnitPrice ->

                        val cutPriceDiff = (row.data.price ?: 0.0) - discountUnitPrice

                        r.wholesaleItems.add(
                            Receipt.WholesaleItem(
                                name = row.data.product_name,
                                discount = cutPriceDiff,
                                qty = row.data.qty ?: 0.0,
                                amountDiscount = cutPriceDiff * (row.data.qty ?: 0.0)
                            )
                        )
                    }
                }
            }


            return r
        }


        // Price of the highest quantity tier reached by qty, or null when no tier applies
        private fun findDiscount(qty: Double, pq: ArrayList<Product.PriceQuantity>): Double? {
            // Only tiers whose threshold is at or below the bought quantity count; a tier with no
            // qty is treated as threshold 0, so it always applies.
            val availableDiscount = pq.filter { (it.qty ?: 0.0) <= qty }
            // Among the matching tiers the largest threshold wins. A winning tier with no price
            // gives 0.0, which makes the discount equal to the full unit price.
            return if (availableDiscount.isEmpty()) null else availableDiscount.maxBy { it.qty ?: 0.0 }?.price ?: 0.0
        }
    }

}
