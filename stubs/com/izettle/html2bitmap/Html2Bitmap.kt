// Stand-in for html2bitmap (not served here; the real one renders through a WebView): a plain
// renderer that draws the HTML's text, line by line, in black on a white bitmap of the asked width,
// as tall as its lines need. Block tags and <br> break lines, table cells sit side by side, <hr>
// draws a rule, head/style/script are left out and long lines wrap.
package com.izettle.html2bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.izettle.html2bitmap.content.WebViewContent

class Html2Bitmap private constructor(private val width: Int, private val content: WebViewContent) {

    /** Rendered at each read, on the calling thread. */
    val bitmap: Bitmap?
        get() = render(textLines(content.html))

    /** The renderer draws with Canvas alone, so the context is taken and not needed. */
    class Builder {
        private var width = 0
        private var content = WebViewContent.html("")

        fun setContext(context: Context) = this

        fun setBitmapWidth(width: Int) = apply { this.width = width }

        fun setContent(content: WebViewContent) = apply { this.content = content }

        fun build() = Html2Bitmap(width, content)
    }

    private fun render(lines: List<String>): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = TEXT_SIZE }
        val textWidth = (width - 2 * PADDING).toFloat()
        val rows = lines.flatMap { line -> if (line == RULE) listOf(line) else wrap(line, paint, textWidth) }
        val lineHeight = paint.fontSpacing
        val height = (rows.size.coerceAtLeast(1) * lineHeight + 2 * PADDING).toInt()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        rows.forEachIndexed { i, row ->
            val top = PADDING + i * lineHeight
            if (row == RULE) canvas.drawRect(PADDING.toFloat(), top + lineHeight / 2 - 1, width - PADDING.toFloat(), top + lineHeight / 2 + 1, paint)
            else canvas.drawText(row, PADDING.toFloat(), top - paint.ascent(), paint)
        }
        return bitmap
    }

    private fun wrap(line: String, paint: Paint, maxWidth: Float): List<String> {
        if (line.isEmpty()) return listOf(line)
        val rows = ArrayList<String>()
        var rest = line
        while (rest.isNotEmpty()) {
            var n = paint.breakText(rest, true, maxWidth, null).coerceIn(1, rest.length)
            // Break after the last space that fits, when there is one, rather than inside a word.
            if (n < rest.length) rest.lastIndexOf(' ', n).takeIf { it > 0 }?.let { n = it + 1 }
            rows.add(rest.substring(0, n))
            rest = rest.substring(n).trimStart()
        }
        return rows
    }

    private companion object {
        const val TEXT_SIZE = 24f
        const val PADDING = 4
        const val RULE = "\uE000"
        val TOKEN = Regex("(?is)<(head|style|script)\\b.*?</\\1\\s*>|<[^>]*>|[^<]+")
        val TAG_NAME = Regex("^</?\\s*([a-zA-Z][a-zA-Z0-9]*)")
        val BLOCKS = setOf("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "tr", "table", "thead", "tbody", "ul", "ol", "li")
        val ENTITY = Regex("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);")
        val NAMED = mapOf("nbsp" to " ", "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'")

        /** The text of the HTML as lines: whitespace in the source collapses as a browser does. */
        fun textLines(html: String): List<String> {
            val lines = arrayListOf(StringBuilder())
            fun breakLine(always: Boolean) {
                if (always || lines.last().isNotBlank()) lines.add(StringBuilder())
            }
            for (token in TOKEN.findAll(html).map { it.value }) {
                if (!token.startsWith("<")) {
                    lines.last().append(decode(token.replace(Regex("\\s+"), " ")))
                    continue
                }
                when (TAG_NAME.find(token)?.groupValues?.get(1)?.lowercase() ?: continue) {
                    "br" -> breakLine(true)
                    "hr" -> { breakLine(false); lines.last().append(RULE); breakLine(true) }
                    "td", "th" -> if (token.startsWith("</")) lines.last().append("  ")
                    in BLOCKS -> breakLine(false)
                }
            }
            return lines.map { it.toString().trim() }.dropWhile { it.isEmpty() }.dropLastWhile { it.isEmpty() }
        }

        fun decode(text: String) = ENTITY.replace(text) { m ->
            val e = m.groupValues[1]
            when {
                e.startsWith("#x") || e.startsWith("#X") -> String(Character.toChars(e.substring(2).toInt(16)))
                e.startsWith("#") -> String(Character.toChars(e.substring(1).toInt()))
                else -> NAMED[e] ?: m.value
            }
        }
    }
}
