// Stand-in for html2bitmap's content (not served here): the HTML text that the stand-in
// Html2Bitmap renderer draws.
package com.izettle.html2bitmap.content

class WebViewContent private constructor(internal val html: String) {
    companion object {
        @JvmStatic
        fun html(html: String) = WebViewContent(html)
    }
}
