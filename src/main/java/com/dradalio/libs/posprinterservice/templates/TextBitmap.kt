/*
 * Renders plain text to a bitmap by wrapping it in an HTML page and rasterizing that page through
 * Html2Bitmap at the requested width.
 */
package com.dradalio.libs.posprinterservice.templates

import android.content.Context
import android.graphics.Bitmap

import com.izettle.html2bitmap.Html2Bitmap
import com.izettle.html2bitmap.content.WebViewContent
import com.dradalio.posmojo.statics.DefaultParam

class TextBitmap(val context: Context) {

    private val pageTemplate = "<html><head><style>td { vertical-align: top;}</style></head><body %s ><div >%s</div></body></html>"


    private fun makeHtml(size: Int, str: String): String {
        // Newlines become <br/>, and the font size is written without a unit.
        return String.format(pageTemplate,"style=\"font-size:$size;\"", str.replace("\n","<br/>"))
    }


    fun getBitmapData(spaceSize: Int, str: String): Bitmap {

        val html2Bitmap = Html2Bitmap.Builder()
            .setContext(context)
            .setBitmapWidth(spaceSize)
            .setContent(WebViewContent.html(makeHtml(20, str)))
            .build()

        // If rendering yields null, this returns a blank square bitmap of spaceSize by spaceSize
        // instead.
        return html2Bitmap.bitmap ?: Bitmap.createBitmap(spaceSize, spaceSize, DefaultParam.DEFAULT_BITMAP_CONFIG)
    }

}
