/*
 * Takes a rendered receipt bitmap on the background context and saves it as a JPEG in a
 * package-named folder of the app's external pictures directory. It then hands the file to the UI
 * thread, which hides the loading view and opens a share chooser. The UI step builds a content URI
 * for the file, so it is posted only after the stream has been written and closed.
 */
package com.dradalio.posmojo.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import androidx.core.content.FileProvider
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.FileOutputStream
import java.util.Date

internal class CheckoutShareBillImageCallback(
        val outer: CheckoutShareBillImageLambda,
        val context: AnkoAsyncContext<CheckoutActivity>
) : Function1<Bitmap, Unit> {
    override fun invoke(bitmap: Bitmap) {
        var receiptFile: File
        val dateTime = String.format("%s", DateTimeUtils.toHumanDateTime(Date()))
        var path = File(outer.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "com.dradalio.posmojo")
                .path
        var file = File(path)
        // The result of mkdirs is not checked. If the folder cannot be made, opening the stream
        // throws and the catch below handles it.
        if (!file.exists()) {
            file.mkdirs()
        }

        // The name carries the current date-time text, so shares that produce the same text
        // overwrite one file.
        receiptFile = File(file, "receipt $dateTime.jpg")

        try {
            FileOutputStream(receiptFile).use { stream ->
                // JPEG at quality 85. A write failure is printed, the loading is hidden and no
                // share is started.
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream))
                stream.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            context.uiThread { outer.activity.hideLoading() }
            return
        }

        class ShareReceiptUiCallback(
                val imageFile: File
        ) : Function1<CheckoutActivity, Unit> {
            override fun invoke(it: CheckoutActivity) {
                // The authority must match a FileProvider declared for the app, and the file must
                // lie under its configured paths, or getUriForFile throws.
                val uriForFile = FileProvider.getUriForFile(
                        it, "com.dradalio.posmojo.provider", imageFile)
                val intent = Intent()
                intent.setAction(Intent.ACTION_SEND)
                intent.setType("image/*")
                intent.putExtra(Intent.EXTRA_SUBJECT, "")
                intent.putExtra(Intent.EXTRA_TEXT, "")
                intent.putExtra(Intent.EXTRA_STREAM, uriForFile)
                outer.activity.hideLoading()
                outer.activity.startActivity(Intent.createChooser(intent, outer.activity.getString(R.string.share_receipt_image)))
            }
        }

        context.uiThread(ShareReceiptUiCallback(receiptFile))
    }
}
