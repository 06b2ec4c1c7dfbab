/*
 * Shares a captioned barcode image for a given code through the system share sheet. shareBarcode
 * renders the code with BarcodeGenerator at a requested 500 by 80 pixels and writes it as a JPEG
 * in the app's external pictures folder. It then exposes the file through a FileProvider URI and
 * opens a chooser for ACTION_SEND. The whole chain runs synchronously on the calling thread.
 */
package com.dradalio.libs

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.dradalio.posmojo.R
import java.io.File
import java.io.FileOutputStream

class BarcodeUtils(val baseContext: Context) {
    fun shareBarcode(code: String) {
        val parentFolder = File(
            baseContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
            "com.dradalio.posmojo"
        ).path
        val parent = File(parentFolder)
        if (!parent.exists()) {
            parent.mkdirs()
        }
        // The name comes from the code, so sharing the same code again overwrites the earlier
        // file.
        val barcodeFile = File(parent, "barcode_$code.jpg")
        val barcodeGenerator = BarcodeGenerator(
            code,
            500,
            80,
            ContextCompat.getColor(baseContext, android.R.color.white),
            ContextCompat.getColor(baseContext, android.R.color.black)
        )

        // This block runs only if encoding succeeds; otherwise nothing is written or shared and
        // the caller is not told.
        barcodeGenerator.getBitmapWithText { bigBitmap ->
            try {
                val out = FileOutputStream(barcodeFile)
                // Saved as JPEG at quality 85, which has no alpha channel; the caption canvas was
                // filled white before drawing.
                bigBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
                out.flush()
                out.close()

                // The authority must match a provider declared for the app, or getUriForFile
                // throws and the catch below only logs it.
                val uri = FileProvider.getUriForFile(
                    baseContext,
                    "com.dradalio.posmojo.provider",
                    barcodeFile
                )

                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "image/*"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                sendIntent.putExtra(Intent.EXTRA_TEXT, "")
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
                baseContext.startActivity(
                    Intent.createChooser(
                        sendIntent,
                        baseContext.getString(R.string.share_barcode)
                    )
                )
            } catch (e: Exception) {
                // Any failure while writing the file, resolving the URI or opening the chooser is
                // only logged at debug level.
                Log.d("error", "error", e)
            }
        }
    }
}
