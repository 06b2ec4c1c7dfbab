/*
 * Turns receipts, order papers and bitmaps into lines on the printer agent's command builder, with
 * bitmap rendering when the printer's printMode is "graphic". Bitmap templates render on a
 * background thread via doAsync, and their result is appended on the UI thread before the caller's
 * callback runs. Several order papers are chained with Observable.concat, so each one renders and
 * appends in list order, with a cut after every paper but the last.
 */
package com.dradalio.libs.posprinterservice

import android.content.Context
import android.graphics.Bitmap

import com.dradalio.libs.OrderPaper
import com.dradalio.libs.Receipt
import com.dradalio.libs.posprinterservice.templates.OrderPaperBitmap
import com.dradalio.libs.posprinterservice.templates.ReceiptBitmap
import com.dradalio.libs.posprinterservice.templates.ReceiptText
import com.dradalio.posmojo.statics.Currency

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import kotlin.math.roundToInt

class TemplateCommand(var context: Context, private val increasedFontSize: Int, var printerAgent: PrinterAgent) {

    fun makeReceipt(receipt: Receipt, function: () -> Unit) {
        // Any printMode other than exactly "graphic" falls through to the text template.
        if (printerAgent.mPrinter.printMode == "graphic") {
            makeReceiptBitmap(receipt, printerAgent.mPrinter.spaceSize, printerAgent.mPrinter.fontSize + increasedFontSize, function)
        } else {
            // Only spaceSize goes to the text path, so increasedFontSize affects graphic output
            // alone.
            makeReceiptText(receipt, printerAgent.mPrinter.spaceSize, function)
        }
    }

    private fun makeReceiptBitmap(receipt: Receipt, spaceSize: Int, fontSize: Int, function: () -> Unit) {
        doAsync {
            ReceiptBitmap(context, receipt, Currency.THB).getBitmapData(spaceSize, fontSize) { b ->
                uiThread {
                    printerAgent.printCommandBuilder.addLine(b)
                    function()
                }
            }
        }
    }

    private fun makeReceiptText(receipt: Receipt, spaceSize: Int, function: () -> Unit) {
        // The callback fires from the text template's data callback, not directly here.
        ReceiptText(context, receipt, Currency.THB, printerAgent).setOnGetData {
            function.invoke()
        }
    }

    fun makeBitmap(bitmap: Bitmap, size: Double, function: () -> Unit) {
        // The scale fits the image width to spaceSize, then size multiplies both axes to keep the
        // aspect ratio; for example, a 576-wide bitmap on a 384 spaceSize with size 0.5 becomes
        // 192 wide.
        val scale = printerAgent.mPrinter.spaceSize.toDouble() / bitmap.width
        val resizedBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale * size).roundToInt(), (bitmap.height * scale * size).roundToInt(), false)
        printerAgent.printCommandBuilder.addLine(resizedBitmap)
        function.invoke()
    }

    fun makeMultipleOrderPaper(orderPapers: ArrayList<OrderPaper>, function: () -> Unit) {
        if (printerAgent.mPrinter.printMode == "graphic") {
            val observables = arrayListOf<Observable<Boolean>>()
            val compositeDisposable = arrayListOf<Disposable>()

            // Cut the paper after every order paper except the last one
            for (orderPaper in orderPapers.withIndex()) {
                // With three papers, indices 0 and 1 get a cut and index 2 does not.
                if (orderPaper.index + 1 < orderPapers.size) {
                    observables.add(getOrderPaperBitmapObservable(orderPaper.value, true))
                } else {
                    observables.add(getOrderPaperBitmapObservable(orderPaper.value, false))
                }
            }
            // concat subscribes to each observable only after the previous one completes, so
            // renders run one at a time; errors are swallowed, and an empty list completes at once
            // and calls function.
            compositeDisposable.add(Observable.concat(observables).subscribe({}, {}, {
                function()
            }))
        } else {
            // In text mode no order paper content is added, and the callback runs immediately.
            function()
        }
    }

    private fun getOrderPaperBitmapObservable(orderPaper: OrderPaper, doCut: Boolean): Observable<Boolean> {
        val observable = Observable.create<Boolean> { e ->
            val spaceSize = printerAgent.mPrinter.spaceSize
            val fontSize = printerAgent.mPrinter.fontSize
            makeOrderPaperBitmap(orderPaper, spaceSize, fontSize + increasedFontSize, doCut) {
                // Completing only here holds concat back until this paper's bitmap and cut are
                // appended.
                e.onNext(true)
                e.onComplete()
                e.setCancellable {}
            }
        }
        return observable
    }

    fun makeOrderPaper(orderPaper: OrderPaper, function: () -> Unit) {
        if (printerAgent.mPrinter.printMode == "graphic") {
            makeOrderPaperBitmap(orderPaper, printerAgent.mPrinter.spaceSize, printerAgent.mPrinter.fontSize + increasedFontSize, false, function)
        } else {
            function()
        }
    }

    private fun makeOrderPaperBitmap(orderPaper: OrderPaper, spaceSize: Int, fontSize: Int, doCut: Boolean, function: () -> Unit) {
        doAsync {
            OrderPaperBitmap(context, orderPaper).getBitmapData(spaceSize, fontSize) { b ->
                uiThread {
                    printerAgent.printCommandBuilder.addLine(b)
                    // The cut is queued after the bitmap, so the paper is cut below this order.
                    if (doCut) {
                        printerAgent.printCommandBuilder.feedPaperAndCut()
                    }
                    function()
                }
            }
        }
    }
}
