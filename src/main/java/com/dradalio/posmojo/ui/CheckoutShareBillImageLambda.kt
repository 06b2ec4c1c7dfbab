package com.dradalio.posmojo.ui

import com.dradalio.libs.posprinterservice.PosPaperDefinition
import com.dradalio.libs.posprinterservice.templates.ReceiptBitmap
import org.jetbrains.anko.AnkoAsyncContext

internal class CheckoutShareBillImageLambda(
        val activity: CheckoutActivity,
        val receiptBitmap: ReceiptBitmap
) : Function1<AnkoAsyncContext<CheckoutActivity>, Unit> {
    override fun invoke(context: AnkoAsyncContext<CheckoutActivity>) {
        // Passes PAPER_80_PIXEL_SIZE and the printing font size plus 16 (24 gives 40); the callback saves and
        // shares the bitmap.
        receiptBitmap.getBitmapData(PosPaperDefinition.PAPER_80_PIXEL_SIZE,
                activity.appSetting.fontSizePrinting + 16,
                CheckoutShareBillImageCallback(this, context))
    }
}
