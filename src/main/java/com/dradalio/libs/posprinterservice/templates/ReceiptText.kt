/*
 * Builds a sales receipt by adding lines, in a fixed order, to the printer agent's shared print
 * command builder. setOnGetData runs the whole sequence: the header fields, the item table, a
 * count line, the money summary, the promotion, the footer and an optional credit block. It then
 * calls the caller's callback. The item table and the horizontal rules take their widths from the
 * printer's spaceSize, so the layout follows the paper width. Most optional fields are skipped
 * when they are null or blank.
 */
package com.dradalio.libs.posprinterservice.templates

import android.content.Context

import com.dradalio.base.formatCurrency
import com.dradalio.base.toQuantityText
import com.dradalio.libs.Receipt
import com.dradalio.libs.posprinterservice.PrinterAgent
import com.dradalio.libs.posprinterservice.PrinterLineCreator
import com.dradalio.libs.posprinterservice.ThaiStringUtil
import com.dradalio.posmojo.R
import com.dradalio.posmojo.service.AppSetting
import com.dradalio.posmojo.statics.Currency
import com.dradalio.posmojo.statics.PaymentMethod

class ReceiptText (
    val context: Context,
    private val receipt: Receipt,
    var currency: Currency,
    val printerAgent: PrinterAgent
){

    /**
     * These format strings are read from resources once, at construction. Each one is filled with
     * a single value through format.
     */
    private val formatCall = context.getString(R.string.format_call)
    private val formatBillNo = context.getString(R.string.format_bill_no)
    private val formatTaxId = context.getString(R.string.format_tax_id)
    private val summaryRowTemplate = "%s    %s"

    /**
     * All receipt lines are added synchronously before function runs, so the callback sees the
     * complete receipt on the builder.
     */
    fun setOnGetData(function: () -> Unit) {
        receipt.businessName?.let {
            if( it.isNotBlank()) printerAgent.printCommandBuilder.addLineCenter(it)
        }

        receipt.phoneNumber?.let { if (it.isNotBlank()) printerAgent.printCommandBuilder.addLine(formatCall.format(it)) }
        receipt.taxId?.let { if (it.isNotBlank()) printerAgent.printCommandBuilder.addLine( formatTaxId.format(it))}

        receipt.billNo?.let { if( it.isNotBlank()) printerAgent.printCommandBuilder.addLine(formatBillNo.format(it))  }
        receipt.checkoutAt?.let { if( it.isNotBlank() ) printerAgent.printCommandBuilder.addLine(it) }
        receipt.cashierOfficer?.let{ if( it.isNotBlank()) { printerAgent.printCommandBuilder.addLine("ผู้ขาย : $it")}}
        receipt.customerName?.let{ if( it.isNotBlank()) { printerAgent.printCommandBuilder.addLine("ผู้ซื้อ : $it")}}
        // Any payment method other than qr_pay, including cash, is labelled with the cash string.
        receipt.paymentMethod?.let {
            if (it == PaymentMethod.qr_pay)
                printerAgent.printCommandBuilder.addLine("ชำระด้วย : " + context.getString(R.string.qr_code))
            else
                printerAgent.printCommandBuilder.addLine("ชำระด้วย : " + context.getString(R.string.cash))
        }

        renderProductList()
        // The count line needs a non-blank quantity text. sumProduct is interpolated as it is, so
        // a null value prints as "null".
        receipt.sumQty?.toQuantityText()?.let {
            if (it.isNotBlank()) {
                addHr()
                printerAgent.printCommandBuilder.addLine("จำนวนสินค้า ${receipt.sumProduct} อย่าง  ($it ชิ้น)")
            }
        }

        renderSummary()

        receipt.promotionText?.let {
            if (it.isNotBlank()) {
                addHr()
                printerAgent.printCommandBuilder.addLine("โปรโมชั่น : $it")
            }
        }

        // Unlike the other optional fields, a blank footer still gets a rule and an empty line;
        // only a null footer is skipped.
        receipt.footer?.let {
            addHr()
            printerAgent.printCommandBuilder.addLine(it)
        }

        // The credit lines are added only while AppSetting reports the subscription as expired.
        if (AppSetting(context).isSubscriptionExpired()) {
            addHr()
            printerAgent.printCommandBuilder.addLine("Android Application : POS Mojo")
            printerAgent.printCommandBuilder.addLine("Developed by Acme Apps | acmeapps.example")
        }

        function()
    }

    /**
     * Draws a rule exactly spaceSize characters wide, for example 48 dashes on a 48-column
     * printer.
     */
    private fun addHr() {
        printerAgent.printCommandBuilder
            .addLine("".padEnd(printerAgent.mPrinter.spaceSize, '-'))
    }

    private fun renderProductList() {

        addHr()
        addProduct("รายการ", "ราคา", "จำนวน", "รวม")
        addHr()

        receipt.receiptItems.forEach {
            addProduct(it.name.orEmpty(), it.price.formatCurrency(currency), it.qty.toQuantityText(), it.amount.formatCurrency(currency))
        }

    }

    private fun addProduct(name: String, price: String, qty: String, amount: String) {
        // The 30 columns reserved here are the qty, price and amount widths (7 + 11 + 12). With
        // spaceSize 48, the name gets 18 columns and wraps at 17, and the last line totals 18 + 11
        // + 7 + 12 = 48. The printed column order is price, then qty, then amount.
        val lineWidth = printerAgent.mPrinter.spaceSize - 30
        val qtyPadding = 7
        val pricePadding = 11
        val amountPadding = 12
        val qtyText = qty.padStart(qtyPadding, ' ')
        val priceText = price.padStart(pricePadding, ' ')
        val amountText = amount.padStart(amountPadding, ' ')

        // Each wrapped piece is padded by its printer-counted width rather than its String length,
        // which keeps the numeric columns aligned.
        val lines = PrinterLineCreator.createLine(name, lineWidth -1 )
            .map { it + "" .padEnd(lineWidth - ThaiStringUtil.countCharForPrinter(it), ' ') }

        lines.forEachIndexed { index, s ->
            var text = s
            // price, quantity and amount columns follow the last line of the name
            if ((lines.size - 1) == index) {
                text +=
                    priceText +
                    qtyText +
                    amountText

            }

            printerAgent.printCommandBuilder.addLine(text)
        }
    }

    /**
     * Amount and the three discount rows print only when present and above zero. Income always
     * prints. The received and change rows print only for cash. Each value is left-padded to 12
     * characters and then right-aligned.
     */
    private fun renderSummary() {
        addHr()
        val padding = 12
        receipt.moneyAmount?.let {
            if (it > 0) printerAgent.printCommandBuilder.addLineRight(context.getString(R.string.amount) + receipt.moneyAmount!!.formatCurrency(currency).padStart(padding, ' '))
        }
        receipt.moneyDiscount?.let {
            if (it > 0) printerAgent.printCommandBuilder.addLineRight(context.getString(R.string.discount) + receipt.moneyDiscount!!.formatCurrency(currency).padStart(padding, ' '))
        }
        receipt.moneyDiscountWholesale?.let {
            if (it > 0 )printerAgent.printCommandBuilder.addLineRight(context.getString(R.string.money_discount_wholesale) + receipt.moneyDiscountWholesale!!.formatCurrency(currency).padStart(padding, ' '))
        }
        receipt.moneyDiscountPromotion?.let {
            if( it  > 0 )printerAgent.printCommandBuilder.addLineRight(context.getString(R.string.money_discount_promotion) + receipt.moneyDiscountPromotion!!.formatCurrency(currency).padStart(padding, ' '))
        }
        printerAgent.printCommandBuilder.addLineRight(context.getString(R.string.money_income) + receipt.moneyIncome.formatCurrency(currency).padStart(padding, ' '))

        if( receipt.paymentMethod == PaymentMethod.cash ) {
            printerAgent.printCommandBuilder.addLineRight(context.getString(R.string.money_receive) + receipt.moneyReceive.formatCurrency(currency).padStart(padding, ' '))
            printerAgent.printCommandBuilder.addLineRight(context.getString(R.string.money_change) + receipt.moneyChange.formatCurrency(currency).padStart(padding, ' '))
        }


    }

}
