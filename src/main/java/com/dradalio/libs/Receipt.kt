/*
 * Holds the data for one sale receipt and renders it as plain text lines. The two nested item
 * classes, like the receipt itself, are plain mutable holders with a no-argument constructor that
 * leaves everything null or empty. toText first asks canIgnoreDecimal whether every checked amount
 * is whole, then formats each amount through the private toText helper in that one mode. The
 * result is a header, the item lines, the money summary and optional footer blocks.
 * getTableNameString supplies the table line, and the app's subscription setting decides whether a
 * final credit block is added.
 */
package com.dradalio.libs

import android.content.Context

import com.dradalio.base.formatCommaOnly
import com.dradalio.base.formatCurrency
import com.dradalio.base.toQuantityText
import com.dradalio.posmojo.firebase.pojo.DiningTable
import com.dradalio.posmojo.service.AppSetting
import com.dradalio.posmojo.statics.Currency
import com.dradalio.posmojo.statics.PaymentMethod

class Receipt(
        var businessName: String?,
        var businessAddress: String?,
        var phoneNumber: String?,
        var taxId: String?,
        var billNo: String?,
        var diningTableId: String?,
        var diningTableName: String?,
        var checkoutAt: String?,
        var cashierOfficer: String?,
        var branchName: String?,
        var branchAddress: String?,
        var customerName: String?,
        var logoUrl: String?,
        var receiptItems: ArrayList<ReceiptItem>,
        var wholesaleItems: ArrayList<WholesaleItem>,
        var footer: String?,
        var remark: String?,
        var promotionText: String?,
        var paymentMethod: PaymentMethod?,

        var moneyAmount: Double?,
        var moneyReceive: Double?,
        var moneyDiscount: Double?,
        var moneyDiscountPromotion: Double?,
        var moneyDiscountWholesale: Double?,
        var moneyChange: Double?,
        var moneyIncome: Double?,
        var moneyProfit: Double?,
        var sumQty: Double?,
        var sumProduct: Int?,
        var wholesaleEnable: Boolean
) {
    /**
     * Fixed currency passed to formatCurrency whenever amounts keep their decimals.
     */
    val currencyCode = Currency.THB

    /**
     * Starts an empty receipt: all text and money fields null, both item lists empty and
     * wholesaleEnable false.
     */
    constructor() : this(
            businessName = null,
            businessAddress = null,
            phoneNumber = null,
            taxId = null,
            billNo = null,
            diningTableId = null,
            diningTableName = null,
            checkoutAt = null,
            cashierOfficer = null,
            branchName = null,
            branchAddress = null,
            customerName = null,
            logoUrl = null,
            receiptItems = arrayListOf(),
            wholesaleItems = arrayListOf(),
            footer = null,
            remark = null,
            promotionText = null,
            paymentMethod = null,
            moneyAmount = null,
            moneyReceive = null,
            moneyDiscount = null,
            moneyDiscountPromotion = null,
            moneyDiscountWholesale = null,
            moneyChange = null,
            moneyIncome = null,
            moneyProfit = null,
            sumQty = null,
            sumProduct = null,
            wholesaleEnable = false
    )

    // sub-class
    class ReceiptItem(
            var name: String?,
            var price: Double?,
            var qty: Double?,
            var amount: Double?
    ) {
        // Empty item with every field null; toText prints a null name as an empty string.
        constructor() : this(
                name = null,
                price = null,
                qty = null,
                amount = null
        )
    }

    /**
     * Receipt-level list of wholesale discount lines, kept alongside receiptItems.
     */
    class WholesaleItem(
            var name: String?,
            var discount: Double?,
            var qty: Double?,
            var amountDiscount: Double?
    ) {
        constructor() : this(
                name = null,
                discount = null,
                qty = null,
                amountDiscount = null
        )
    }


    /**
     * Returns null when diningTableId is null. The take_home and wait_table ids map to their
     * localized strings, and any other id falls back to diningTableName, which may itself be null.
     */
    fun getTableNameString(context: Context): String? {
        var tableNo: String? = null

        diningTableId?.let {
            when (it) {
                DiningTable.IdMain.take_home.name -> {
                    tableNo = DiningTable.IdMain.take_home.getString(context)
                }
                DiningTable.IdMain.wait_table.name -> {
                    tableNo = DiningTable.IdMain.wait_table.getString(context)
                }
                else -> {
                    tableNo = diningTableName
                }
            }
        }

        return tableNo
    }

    // สร้างใบเสร็จเป็นข้อความ
    fun toText(context: Context): String {
        // Decided once, so every amount on the receipt uses the same format, either all whole
        // numbers or all currency-formatted.
        val ignoreDecimal = canIgnoreDecimal()
        val list = arrayListOf<String>()

        // Title
        businessName?.let { if (it.isNotBlank()) list.add(it) }
        businessAddress?.let { if (it.isNotBlank()) list.add(it) }
        phoneNumber?.let { if (it.isNotBlank()) list.add("โทร : $it") }
        taxId?.let { if (it.isNotBlank()) list.add("TAX ID : $it") }
        billNo?.let { if (it.isNotBlank()) list.add("เลขที่บิล : $it") }
        getTableNameString(context)?.let { if (it.isNotBlank()) list.add(it) }
        cashierOfficer?.let { if (it.isNotBlank()) list.add("ผู้ขาย : $it") }
        customerName?.let { if (it.isNotBlank()) list.add("ผู้ซื้อ : $it") }

        // Each item takes two lines: "index) name", then "price * qty = amount", numbered from 1.
        list.add("______________________________") // เส้นคั่น

        // Receipt item
        receiptItems.forEachIndexed { index, item ->
            list.add(
                String.format(
                    "%s \n %s * %s = %s",
                    "${index + 1}) ${item.name ?: ""}",
                    toText(item.price, ignoreDecimal),
                    item.qty.toQuantityText(),
                    toText(item.amount, ignoreDecimal)
                )
            )
        }

        // Summary qty
        sumQty?.let {
            list.add("______________________________") // เส้นคั่น
            list.add("จำนวนสินค้า จำนวน $sumProduct อย่าง ($sumQty ชิ้น)")
        }

        list.add("______________________________") // เส้นคั่น
        moneyAmount?.let { list.add("รวม ${toText(it, ignoreDecimal)}") }
        // The three discount lines are printed only when the discount is positive, so a zero
        // discount is hidden.
        moneyDiscount?.let { if (it > 0) list.add("ส่วนลด ${toText(it, ignoreDecimal)}") }
        moneyDiscountPromotion?.let { if (it > 0) list.add("ส่วนลดโปรโมชั่น ${toText(it, ignoreDecimal)}") }
        moneyDiscountWholesale?.let { if (it > 0) list.add("ส่วนลดค้าส่ง ${toText(it, ignoreDecimal)}") }
        // money income มีค่า ให้ใช้ moneyIncome เป็นหลัก แสดงยอดชำระ
        // money income ว่าง ให้ใช้ moneyReceive แทน แสดงรายรับ
        if (moneyReceive != moneyAmount) {
            moneyIncome?.let { list.add("ยอดชำระ ${toText(it, ignoreDecimal)}") }
            // The elvis binds tighter than !=, so received is compared with income, or with 0.0
            // when income is null. The received line is skipped when it matches the payable line.
            if (moneyReceive != null && moneyReceive != moneyIncome ?: 0.0) {
                list.add("รับเงิน ${toText(moneyReceive!!, ignoreDecimal)}")
            }
            moneyChange?.let { if (it > 0) list.add("เงินทอน ${toText(it, ignoreDecimal)}") }
        }

        // Footer
        footer?.let {
            if (it.isNotBlank()) {
                list.add("______________________________")
                list.add(it)
            }
        }

        // Promotion code
        promotionText?.let {
            if (it.isNotBlank()) {
                list.add("______________________________")
                list.add(it)
            }
        }

        // Shown when the subscription has expired
        if (AppSetting(context).isSubscriptionExpired()) {
            list.add("______________________________")
            list.add("Android Application : POS Mojo")
            list.add("Developed by Example Studio | social.example/examplestudio")
        }

        // Lines are joined with newlines, with no trailing newline.
        return list.joinToString("\n")
    }

    /**
     * A null value prints as zero in the active mode: "0" when decimals are ignored, otherwise 0.0
     * formatted as currency.
     */
    private fun toText(value: Double?, ignoreDecimal: Boolean): String {
        if (value == null) {
            return if (ignoreDecimal) "0" else 0.0.formatCurrency(currencyCode)
        } else {
            return if (ignoreDecimal) value.formatCommaOnly() else value.formatCurrency(currencyCode)
        }
    }

    // ตรวจสอบว่า ใช้ ignoreDecimal ได้หรือไม่ ถ้าได้ ค่าที่เอามา แสดง จะเป็นแค่หลักหน่วย เท่านั้น
    fun canIgnoreDecimal(): Boolean {
        // Receipt Item
        receiptItems.forEach {
            // Item amounts are not checked, only price and quantity.
            it.price?.let { if (it.toInt().toDouble() != it) return false }
            it.qty?.let { if (it.toInt().toDouble() != it) return false }
        }

        moneyDiscount?.let { if (it.toInt().toDouble() != it) return false }
        moneyDiscountPromotion?.let { if (it.toInt().toDouble() != it) return false }
        moneyDiscountWholesale?.let { if (it.toInt().toDouble() != it) return false }
        moneyReceive?.let { if (it.toInt().toDouble() != it) return false }
        moneyIncome?.let { if (it.toInt().toDouble() != it) return false }

        // ไม่ตรวจ moneyAmount และ moneyChange

        return true
    }
}
