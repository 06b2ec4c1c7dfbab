/*
 * Builds print jobs that add lines to the shared printCommandBuilder: a test job with a text line
 * and a dithered image, and a receipt job that renders fixed HTML into a bitmap and queues it.
 * Each job calls the caller's function after its lines are queued, so the caller can tell when the
 * job is ready.
 */
package com.dradalio.libs.posprinterservice

import android.content.Context
import android.graphics.Bitmap
import com.askjeffreyliu.floydsteinbergdithering.Utils
import com.bumptech.glide.Glide
import com.izettle.html2bitmap.Html2Bitmap
import com.izettle.html2bitmap.content.WebViewContent
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class TemplateCommandText(var context: Context, var printCommandBuilder: PrintCommandBuilder) {

    fun makeCommandTest(printMode:String,function: () -> Unit) {
        doAsync {
            // All of this runs in one background task, so function runs on that background thread
            // only after both lines are queued.
            printCommandBuilder.addLine("TEST TEST")
            val newBmp = Utils.floydSteinbergDithering(
                Glide.with(context)
                    .asBitmap()
                    .load("https://scontent-fbkk5-7.us-fbcdn.net/v1/t.1-48/1426l78O9684I4108ZPH0J4S8_842023153_K1DlXQOI5DHP/dskvvc.qpjhg.xmwo/w/data/838/838358-topic-1419388589-12.jpg")
                    .centerCrop()
                    .submit(200, 200)
                    .get()
            )
            printCommandBuilder.addLine(newBmp)
            function.invoke()
        }
    }

    fun makeCommandReceipt(printModel: String,function: () -> Unit) {
        // getWebView delivers the bitmap on the UI thread, so a second doAsync moves addLine and
        // the completion call back off it.
        getWebView(printModel) {
            doAsync {
                printCommandBuilder.addLine(it)
                function.invoke()
            }
        }
    }

    private fun getWebView(printMode:String,function: (Bitmap) -> Unit) {
        doAsync {
            val bitmap = Html2Bitmap.Builder()
                .setContext(context)
                .setBitmapWidth(576)
                .setContent(
                    WebViewContent.html(
                        """<html><body><h1>Hello world!</h1><h1>สวัสดีชาวโลกเหนือ</h1><h1>สวัสดีชาวโลกเหนือ</h1><h1><div  style="width:100%" align="right"></h1>
  This is some text!
</div><br/><h2>H2 H2 H2 H2 H2 </h2><br/><h3>H3 H3 H3 H3 H3 </h3><br/><h4>H4 H4 H4 H4 H4 </h4><br/><table  style="width:100%"><tr><td>1</td><td>2</td><td>3</td></tr> </table><table   style="width:100%" border="1">
  <tr>
    <th>Month</th>
    <th>Savings</th>
  </tr>
  <tr>
    <td>January</td>
    <td>${'$'}100</td>
  </tr>
  <tr>
    <td>February</td>
    <td>${'$'}80</td>
  </tr>
</table></body><html>"""
                    )
                )
                .build()

            val bmp = bitmap.bitmap
            uiThread {
                // A null bitmap returns from the uiThread block, so a receipt whose HTML fails to
                // render never calls function.
                function(bmp ?: return@uiThread)
            }
        }
    }
}
