package com.dradalio.posmojo.ui

import com.dradalio.libs.posprinterservice.templates.ReceiptBitmap
import org.jetbrains.anko.AnkoAsyncContext

internal class CheckoutShareBillImageLambda(
        val activity: CheckoutActivity,
        val receiptBitmap: ReceiptBitmap
) : Function1<AnkoAsyncContext<CheckoutActivity>, Unit> {
    override fun invoke(context: AnkoAsyncContext<CheckoutActivity>) {
        // Passes 528 and the printing font size plus 16 (24 gives 40); the callback saves and
        // shares the bitmap.
        receiptBitmap.getBitmapData(528,
                activity.appSetting.fontSizePrinting + 16,
                CheckoutShareBillImageCallback(this, context))
    }
}
