/*
 * Loads any Glide-accepted image source as a 256-pixel center-cropped square bitmap, stores it in
 * currentImage, then shows it in v_image on the UI thread.
 */
package com.dradalio.posmojo.ui

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.dradalio.posmojo.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.activityUiThread

class AnyToImageViewTask(private val activity: ProductInputActivity, private val imageObject: Any?) : (AnkoAsyncContext<ProductInputActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<ProductInputActivity>) {
        // get() blocks until decoding ends, so this must run off the main thread.
        activity.currentImage = Glide.with(activity.applicationContext)
                .asBitmap()
                .load(imageObject)
                .centerCrop()
                .submit(256, 256)
                .get()
        it.activityUiThread {
            activity.findViewById<ImageView>(R.id.v_image).setImageBitmap(activity.currentImage)
        }
    }
}
