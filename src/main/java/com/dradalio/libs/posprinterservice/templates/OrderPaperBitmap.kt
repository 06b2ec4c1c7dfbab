/*
 * Renders an order paper as an HTML page and turns that page into a bitmap for printing.
 * getBitmapData calls makeHtml, which appends header blocks, rules and a product table to the
 * shared sections list and wraps them in pageTemplate. Html2Bitmap then draws the HTML at the
 * requested width, and the result is passed to the caller's callback. Every block's font size is
 * an offset from one base size.
 */
package com.dradalio.libs.posprinterservice.templates

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import com.izettle.html2bitmap.Html2Bitmap
import com.izettle.html2bitmap.content.WebViewContent
import com.dradalio.base.toQuantityText
import com.dradalio.libs.OrderPaper
import com.dradalio.posmojo.service.AppSetting
import com.dradalio.posmojo.statics.DefaultParam

class OrderPaperBitmap(
        val context: Context,
        private val orderPaper: OrderPaper
) {
    /**
     * Holds HTML blocks in the order makeHtml adds them; makeHtml only appends to it.
     */
    private val sections: ArrayList<String> = ArrayList()

    /**
     * The first %s takes the body attributes and the second takes the joined sections.
     */
    private val pageTemplate = "<html><head><style>td { vertical-align: top;}</style></head><body %s ><div >%s</div></body></html>"
    /**
     * The columns are name, spacer and right-aligned quantity.
     */
    private val productListRowTemplate = "<tr><td>%s</td><td>&nbsp;</td><td  style=\"text-align: right;\">%s</td></tr>"
    private val productListHeadTemplate: String
        get() = "<thead  style=\"font-weight: bold;\">$productListRowTemplate</thead>"

    private fun makeHtml(fontSize: Int): String {
        // A null or blank name adds no block; with fontSize 10 the heading gets size 35.
        orderPaper.diningTableName?.takeIf { it.isNotBlank() }?.let {
            sections.add("<div style=\"text-align: center; font-weight: bold; font-size:${fontSize + 25}\">${TextUtils.htmlEncode(it)}</div>")
        }
        orderPaper.customerName?.takeIf { it.isNotBlank() }?.let {
            sections.add("<div style=\"text-align: center; font-weight: bold; font-size:${fontSize + 20}\">${TextUtils.htmlEncode(it)}</div>")
        }
        orderPaper.sectionNumber?.let {
            sections.add("<div style=\"text-align: left; font-weight: bold; font-size:${fontSize + 20}\">ออเดอร์ #${it.toInt()}</div>")
        }

        sections.add(hr())
        sections.add(htmlProductList(fontSize))
        sections.add(hr())

        sections.add("<div style=\"text-align: left; font-size:${fontSize + 14}\">ผู้รับของ</div>")
        sections.add(hr())

        // Watermark
        if (AppSetting(context).isSubscriptionExpired()){
            sections.add(hr())
            sections.add("<div style=\"text-align: center;margin-top:45px;\"> Android Application : POS Mojo</div>")
        }

        return pageTemplate.format("style=\"font-size:$fontSize;\"", sections.joinToString(""))
    }

    private fun htmlProductList(fontSize: Int): String {
        // Each order item becomes one row, with its name HTML-escaped.
        return "<table style=\"width:100%;font-size:${fontSize + 16};\">" +
                orderPaper.orderItems.map { String.format(productListRowTemplate, TextUtils.htmlEncode(it.name.toString()), it.qty.toQuantityText()) }.joinToString("") +
                "</table>"
    }

    fun getBitmapData(spaceSize: Int, fontSize: Int, function: (Bitmap) -> Unit) {
        val html = makeHtml(fontSize)


        val image = Html2Bitmap.Builder()
                .setContext(this.context)
                .setBitmapWidth(spaceSize)
                .setContent(WebViewContent.html(html)).build()

        // If rendering yields no bitmap, the callback gets a blank square of spaceSize by
        // spaceSize.
        function(image.bitmap ?: Bitmap.createBitmap(spaceSize, spaceSize, DefaultParam.DEFAULT_BITMAP_CONFIG))
    }

    private fun hr(): String {
        return "<hr style=\"border: 1px solid #000000;\" />"
    }
}
