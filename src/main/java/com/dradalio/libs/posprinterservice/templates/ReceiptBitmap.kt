/*
 * Builds a printable receipt image from a Receipt by first writing it as one HTML page and then
 * rendering that page to a Bitmap. makeHtml clears the shared sections list and fills it in print
 * order: header fields, product table, optional quantity line, money summary, then optional
 * promotion, footer and credit lines. The product table and summary come from helper methods, and
 * htmlText escapes the receipt's text before it goes into the markup. getBitmapData renders that
 * page at the given pixel width and, when the receipt has a logo URL, draws a dithered logo above
 * the rendered receipt on a new bitmap. The finished bitmap is passed to the caller's callback.
 */
package com.dradalio.libs.posprinterservice.templates

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextUtils
import android.util.Size

import com.askjeffreyliu.floydsteinbergdithering.Utils
import com.bumptech.glide.Glide
import com.izettle.html2bitmap.Html2Bitmap
import com.izettle.html2bitmap.content.WebViewContent
import com.dradalio.base.formatCurrency
import com.dradalio.base.toQuantityText
import com.dradalio.libs.Receipt
import com.dradalio.posmojo.R
import com.dradalio.posmojo.service.AppSetting
import com.dradalio.posmojo.statics.Currency
import com.dradalio.posmojo.statics.DefaultParam
import com.dradalio.posmojo.statics.PaymentMethod

/**
 * Each getBitmapData call rebuilds sections from scratch, so one instance can be rendered many
 * times with different sizes. Concurrent calls on the same instance would share that list.
 */
class ReceiptBitmap(val context: Context, private val receipt: Receipt, var currency: Currency) {
    /**
     * Gap in pixels above the logo and between the logo and the receipt. The composed height adds
     * it twice for this reason.
     */
    private val sectionSpace = 10

    /**
     * Holds the HTML blocks in print order. makeHtml clears it and then appends to it.
     */
    private val sections: ArrayList<String> = arrayListOf()
    /**
     * The first %s takes attributes for the body tag, such as the base font-size style. The second
     * %s takes the joined sections.
     */
    private val pageTemplate: String =
        "<html><head><style>td { vertical-align: top;}</style></head><body %s ><div >%s</div></body></html>"
    /**
     * Its four %s values are separated by &nbsp; spacer cells, so every row has seven columns. The
     * header reuses this template, which keeps the header cells aligned with the body cells.
     */
    private val productListRowTemplate: String =
        "<tr><td>%s</td><td>&nbsp;</td><td  style=\"text-align: right;\">%s</td><td>&nbsp;</td><td  style=\"text-align: right;\">%s</td><td>&nbsp;</td><td style=\"text-align: right;\">%s</td></tr>"
    /**
     * Its colspans of 5 and 2 add up to the seven columns of a normal product row. This lets a
     * wholesale discount line sit inside the same table.
     */
    private val productListRowTemplateWholeSale: String =
        "<tr><td style=\"text-align: right;\" colspan=\"5\" >%s</td><td colspan=\"2\" style=\"text-align: right;\">%s</td></tr>"

    /**
     * These format strings are read once, at construction. Each is later filled with one escaped
     * value through String.format.
     */
    private val formatCall = context.getString(R.string.format_call)
    private val formatBillNo = context.getString(R.string.format_bill_no)
    private val formatTaxId = context.getString(R.string.format_tax_id)

    /**
     * Wraps the normal row template in a bold thead, so the header fills the same seven-column
     * layout as the item rows.
     */
    private fun getProductListHeadTemplate(): String {
        return "<thead  style=\"font-weight: bold;\">${productListRowTemplate}</thead>"
    }

    /**
     * Each optional header field is added only when it is neither null nor blank. Lines from the
     * receipt's own data pass through htmlText; label text comes from resources or literals. The
     * business name is drawn 5 larger than the base size: for example, 20 becomes 25.
     */
    private fun makeHtml(fontSize: Int): String {
        sections.clear()
        if (!receipt.businessName.isNullOrBlank()) {
            sections.add(
                "<div style=\"text-align: center; font-weight: bold; font-size:${fontSize + 5}\">${htmlText(receipt.businessName)}</div>"
            )
        }
        if (!receipt.businessAddress.isNullOrBlank()) {
            sections.add("<div style=\"text-align: center;\">${htmlText(receipt.businessAddress)}</div>")
        }
        if (!receipt.phoneNumber.isNullOrBlank()) {
            sections.add(
                "<div style=\"text-align: center;\">${
                    String.format(
                        formatCall,
                        htmlText(receipt.phoneNumber)
                    )
                }</div>"
            )
        }
        if (!receipt.taxId.isNullOrBlank()) {
            sections.add(
                "<div style=\"text-align: center;\">${
                    String.format(
                        formatTaxId,
                        htmlText(receipt.taxId)
                    )
                }</div>"
            )
        }
        if (!receipt.billNo.isNullOrBlank()) {
            sections.add(
                "<div style=\"text-align: left;\">${
                    String.format(
                        formatBillNo,
                        htmlText(receipt.billNo)
                    )
                }</div>"
            )
        }
        if (!receipt.checkoutAt.isNullOrBlank()) {
            sections.add("<div style=\"text-align: left;\">${htmlText(receipt.checkoutAt)}</div>")
        }
        if (!receipt.cashierOfficer.isNullOrBlank()) {
            sections.add("<div style=\"text-align: left;\">ผู้ขาย : ${htmlText(receipt.cashierOfficer)}</div>")
        }
        if (!receipt.customerName.isNullOrBlank()) {
            sections.add("<div style=\"text-align: left;\">ผู้ซื้อ : ${htmlText(receipt.customerName)}</div>")
        }
        // A qr_pay payment gets the QR label, and any other non-null method gets the cash label.
        // htmlSummary, however, shows the received and change rows only for exactly cash.
        if (receipt.paymentMethod != null) {
            if (receipt.paymentMethod == PaymentMethod.qr_pay) {
                sections.add("<div style=\"text-align: left;\">ชำระด้วย : ${context.getString(R.string.qr_code)}</div>")
            } else {
                sections.add("<div style=\"text-align: left;\">ชำระด้วย : ${context.getString(R.string.cash)}</div>")
            }
        }
        val tableNameString = receipt.getTableNameString(context)
        if (!tableNameString.isNullOrBlank()) {
            sections.add("<div style=\"text-align: right;\">${htmlText(tableNameString)}</div>")
        }
        // A rule always separates the header block from the product table, even when every header
        // field was skipped.
        sections.add(hr())
        if (receipt.wholesaleEnable) {
            sections.add(htmlProductListWholeSale(fontSize))
        } else {
            sections.add(htmlProductList(fontSize))
        }
        // This quantity line appears only when sumQty exists and its text is not blank. Its own
        // rule is added only in that case.
        val sumQty = receipt.sumQty
        if (sumQty != null) {
            val qtyText = sumQty.toQuantityText()
            if (!qtyText.isNullOrBlank()) {
                sections.add(hr())
                sections.add("<div style=\"text-align: left;\">จำนวนสินค้า ${receipt.sumProduct} อย่าง  ($qtyText ชิ้น)</div>")
            }
        }

        // The summary table is always printed, whatever the promotion or footer state.
        sections.add(hr())
        sections.add(htmlSummary(fontSize))


        if (!receipt.promotionText.isNullOrBlank()) {
            sections.add(hr())
            sections.add("<div>โปรโมชั่น : ${htmlText(receipt.promotionText)}</div>")
        }

        if (!receipt.footer.isNullOrBlank()) {
            sections.add(hr())
            sections.add(
                "<div style=\"text-align: center;\">${htmlText(receipt.footer)}</div>"
            )
        }

        // A new AppSetting is created on each render, so the current subscription state is read
        // every time.
        if (AppSetting(context).isSubscriptionExpired()) {
            sections.add(hr())
            sections.add(
                "<div style=\"text-align: center;margin-top:45px;\"> Android Application : POS Mojo</div>"
            )
            sections.add(
                "<div style=\"text-align: center;\"> Developed by Sample Soft | sample-soft.example</div>"
            )
        }


        // The body style sets the base font size, which the tables repeat inline.
        return String.format(
            pageTemplate,
            "style=\"font-size:${fontSize};\"",
            sections.joinToString("")
        )
    }

    /**
     * Builds one row per receipt item, showing its escaped name, formatted price, quantity text
     * and formatted amount. An empty item list gives a table with only the header.
     */
    private fun htmlProductList(fontSize: Int): String {
        val header =
            String.format(
                getProductListHeadTemplate(),
                context.getString(R.string.list),
                context.getString(R.string.price),
                context.getString(R.string.quantity),
                context.getString(R.string.total)
            )
        val rows: ArrayList<String> = arrayListOf()
        for (item in receipt.receiptItems) {
            val row = String.format(
                productListRowTemplate,
                htmlText(item.name),
                item.price.formatCurrency(currency),
                item.qty.toQuantityText(),
                item.amount.formatCurrency(currency)
            )
            rows.add(row)
        }
        return "<table style=\"width:100%;font-size:${fontSize};\">$header${
            rows.joinToString(
                ""
            )
        }</table>"
    }

    /**
     * Builds the same item rows as htmlProductList, but after each one it may add a discount line.
     * That line comes from the first wholesale entry whose name equals the item's name. When
     * several items share a name, each of them shows that same first entry.
     */
    private fun htmlProductListWholeSale(fontSize: Int): String {
        val header =
            String.format(
                getProductListHeadTemplate(),
                context.getString(R.string.list),
                context.getString(R.string.price),
                context.getString(R.string.quantity),
                context.getString(R.string.total)
            )
        val rows: ArrayList<String> = arrayListOf()
        for (item in receipt.receiptItems) {
            val row = String.format(
                productListRowTemplate,
                htmlText(item.name),
                item.price.formatCurrency(currency),
                item.qty.toQuantityText(),
                item.amount.formatCurrency(currency)
            )
            rows.add(row)

            // The match is by name only, and only the first match found is used.
            val wholesaleItem = receipt.wholesaleItems.find { item.name == it.name }
            if (wholesaleItem != null) {
                // A null discount or amountDiscount counts as 0.0, and both are negated before
                // formatting. For example, a discount of 5.0 is shown as -5.0 in the currency
                // format.
                val rowWholesale = String.format(
                    productListRowTemplateWholeSale,
                    "ลดขายส่ง ${((wholesaleItem.discount ?: 0.0) * -1).formatCurrency(currency)} * ${
                        wholesaleItem.qty.toQuantityText()
                    }",
                    ((wholesaleItem.amountDiscount ?: 0.0) * -1).formatCurrency(currency)
                )
                rows.add(rowWholesale)
            }
        }
        return "<table style=\"width:100%;font-size:${fontSize};\">$header${
            rows.joinToString(
                ""
            )
        }</table>"
    }

    private fun htmlWholesaleList(fontSize: Int): String {
        val header =
            String.format(
                getProductListHeadTemplate(),
                "ส่วนลดขายส่ง",
                "ส่วนลด/หน่วย",
                context.getString(R.string.quantity),
                "ลดรวม"
            )
        val rows: ArrayList<String> = arrayListOf()
        for (item in receipt.wholesaleItems) {
            val row = String.format(
                productListRowTemplate,
                htmlText(item.name),
                item.discount.formatCurrency(currency),
                item.qty.toQuantityText(),
                item.amountDiscount.formatCurrency(currency)
            )
            rows.add(row)
        }
        return "<table style=\"width:100%;font-size:${fontSize};\">$header${
            rows.joinToString(
                ""
            )
        }</table>"
    }

    /**
     * The amount and income rows are always present. Each discount row appears only when its value
     * is above zero, with null counted as zero, and it is shown negated. The received and change
     * rows are added only for cash payment.
     */
    private fun htmlSummary(fontSize: Int): String {
        val rows: ArrayList<String> = arrayListOf()

        var row = String.format(
            "<tr><td style=\"text-align: right;\">%s</td><td>&nbsp;</td><td style=\"text-align: right;\">%s</td></tr>",
            context.getString(R.string.amount),
            receipt.moneyAmount.formatCurrency(currency)
        )
        rows.add(row)


        // A discount of 0, a negative discount or a null discount skips this row. A discount of
        // 12.5 is shown as -12.5.
        if ((receipt.moneyDiscount ?: 0.0) > 0) {
            row = String.format(
                "<tr><td style=\"text-align: right;\">%s</td><td>&nbsp;</td><td style=\"text-align: right;\">%s</td></tr>",
                context.getString(R.string.money_discount),
                (-1 * (receipt.moneyDiscount ?: 0.0)).formatCurrency(currency)
            )
            rows.add(row)
        }
        if ((receipt.moneyDiscountWholesale ?: 0.0) > 0) {
            row = String.format(
                "<tr><td style=\"text-align: right;\">%s</td><td>&nbsp;</td><td style=\"text-align: right;\">%s</td></tr>",
                context.getString(R.string.money_discount_wholesale),
                (-1 * (receipt.moneyDiscountWholesale ?: 0.0)).formatCurrency(currency)
            )
            rows.add(row)
        }
        if ((receipt.moneyDiscountPromotion ?: 0.0) > 0) {
            row = String.format(
                "<tr><td style=\"text-align: right;\">%s</td><td>&nbsp;</td><td style=\"text-align: right;\">%s</td></tr>",
                context.getString(R.string.money_discount_promotion),
                (-1 * (receipt.moneyDiscountPromotion ?: 0.0)).formatCurrency(currency)
            )
            rows.add(row)
        }


        row = String.format(
            "<tr><td style=\"text-align: right;\">%s</td><td>&nbsp;</td><td style=\"text-align: right;\">%s</td></tr>",
            context.getString(R.string.money_income),
            receipt.moneyIncome.formatCurrency(currency)
        )
        rows.add(row)


        // This check compares against exactly cash. A null method or any other value leaves out
        // the received and change rows.
        if (receipt.paymentMethod == PaymentMethod.cash) {
            row = String.format(
                "<tr><td style=\"text-align: right;\">%s</td><td>&nbsp;</td><td style=\"text-align: right;\">%s</td></tr>",
                context.getString(R.string.money_receive),
                receipt.moneyReceive.formatCurrency(currency)
            )
            rows.add(row)


            row = String.format(
                "<tr><td style=\"text-align: right;\">%s</td><td>&nbsp;</td><td style=\"text-align: right;\">%s</td></tr>",
                context.getString(R.string.money_change),
                receipt.moneyChange.formatCurrency(currency)
            )
            rows.add(row)
        }

        return "<table style=\"width:100%;font-size:${fontSize};\">${rows.joinToString("")}</table>"
    }

    /**
     * The HTML is rendered at spaceSize pixels wide, and the callback runs before this method
     * returns. With no logo URL, a failed render is replaced by a blank spaceSize×spaceSize
     * bitmap. With a logo URL, the rendered receipt must exist, and the output is the logo stacked
     * above it.
     */
    fun getBitmapData(spaceSize: Int, fontSize: Int, function: (Bitmap) -> Unit) {
        val html = makeHtml(fontSize = fontSize)

        val bitmapTmp = Html2Bitmap.Builder()
            .setContext(context)
            .setBitmapWidth(spaceSize)
            .setContent(WebViewContent.html(html))
            .build()
        var receiptBitmap = bitmapTmp.bitmap

        // logo image
        if (receipt.logoUrl.isNullOrBlank()) {
            if (receiptBitmap == null) {
                receiptBitmap =
                    Bitmap.createBitmap(spaceSize, spaceSize, DefaultParam.DEFAULT_BITMAP_CONFIG)
            }
            function.invoke(receiptBitmap!!)
        } else {
            val logoSize = Size(200, 200)
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            // The logo path needs the rendered receipt's width and height, so a missing render
            // stops here with an exception.
            if (null == receiptBitmap) {
                throw NullPointerException()
            }
            // For example, a receipt 384 wide and 1000 high gives a new bitmap 384 wide and 1000 +
            // 200 + 20 = 1220 high.
            val newHeight = receiptBitmap.height + logoSize.height + sectionSpace * 2
            val newBitmap =
                Bitmap.createBitmap(
                    receiptBitmap.width,
                    newHeight,
                    DefaultParam.DEFAULT_BITMAP_CONFIG
                )
            val canvas = Canvas(newBitmap)
            // Fills the new bitmap with white, so the margins and gaps around the logo print as
            // white space.
            canvas.drawColor(Color.WHITE)
            var output: Bitmap = newBitmap
            try {
                // Glide's get() blocks until the logo is loaded, center-cropped and scaled to
                // 200×200.
                val logo = Glide.with(context)
                    .asBitmap()
                    .load(receipt.logoUrl)
                    .centerCrop()
                    .submit(
                        logoSize.width,
                        logoSize.height
                    )
                    .get()
                // Error-diffusion dithering turns the logo's tones into dot patterns.
                val processedBitmap = Utils.floydSteinbergDithering(logo)

                // The logo is centered using its own width and placed 10 pixels from the top. For
                // example, a 384-wide receipt and a 200-wide logo give x = (384 − 200) / 2 = 92.
                canvas.drawBitmap(
                    processedBitmap,
                    (receiptBitmap.width - logo.width) / 2.0f,
                    sectionSpace.toFloat() * 1,
                    paint
                )
                // The receipt is drawn below the logo at logo height plus two gaps. A 200-high
                // logo puts it at y = 220, which fits the height computed above.
                canvas.drawBitmap(
                    receiptBitmap,
                    (0).toFloat(),
                    logo.height.toFloat() + sectionSpace.toFloat() * 2,
                    paint
                )
            } catch (e: Exception) {
                // If loading, dithering or drawing fails, the plain rendered receipt is returned
                // without a logo.
                output = receiptBitmap
            }
            function.invoke(output)
        }
    }

    /**
     * A solid 1px black rule used between sections.
     */
    private fun hr(): String {
        return "<hr style=\"border: 1px solid #000000;\" />"
    }

    /**
     * Escapes characters such as <, > and & so receipt text shows as text in the page. A null
     * value becomes the text "null" through toString, which is why most callers check for blank
     * values first.
     */
    private fun htmlText(value: Any?): String {
        return TextUtils.htmlEncode(value.toString())
    }
}
