/*
 * Builds a square marker bitmap from two vector layers: a border tinted with a fixed theme color
 * and a center tinted with a caller color. Each layer is rasterized by getBitmapFromVectorDrawable
 * at its intrinsic size, scaled to the requested pixel size, and drawn onto one canvas in order,
 * so the center is painted over the border.
 */
package com.dradalio.libs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.dradalio.base.convertDpToPx
import com.dradalio.posmojo.R
import com.dradalio.posmojo.statics.DefaultParam

class DrawableMarker(var baseContext: Context) {

    /**
     * @param centerColor argb color center marker
     * @param sizeDp intrinsic size dp
     */
    fun getDrawableCustomerBitmap(centerColor: Int, sizeDp: Int): Bitmap {
        // Both sides come from the same dp value, so the result is square.
        val intrinsicWidth: Int = baseContext.convertDpToPx(sizeDp)
        val intrinsicHeight: Int = baseContext.convertDpToPx(sizeDp)

        val drawableCustomer = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, DefaultParam.DEFAULT_BITMAP_CONFIG)
        val bitmapQueueBorder = getBitmapFromVectorDrawable(baseContext, R.drawable.ic_account_queue_border)
        val scaledBitmapQueueBorder = Bitmap.createScaledBitmap(bitmapQueueBorder, intrinsicWidth, intrinsicHeight, true)
        val bitmapQueue = getBitmapFromVectorDrawable(baseContext, R.drawable.ic_account_queue)
        val scaledBitmapQueue = Bitmap.createScaledBitmap(bitmapQueue, intrinsicWidth, intrinsicHeight, true)

        val colorFilterBorder = Paint(Paint.FILTER_BITMAP_FLAG)  /* Bitmap filtering */
        // SRC_IN keeps each layer's alpha shape and replaces its colors with the filter color, so
        // the vectors act as masks.
        colorFilterBorder.colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(baseContext, R.color.primaryTextDefault),
                PorterDuff.Mode.SRC_IN
        )
        val colorFilterCenter = Paint(Paint.FILTER_BITMAP_FLAG)  /* Bitmap filtering */
        colorFilterCenter.colorFilter = PorterDuffColorFilter(
                centerColor,
                PorterDuff.Mode.SRC_IN
        )

        val canvas = Canvas(drawableCustomer)
        canvas.drawBitmap(scaledBitmapQueueBorder, 0.0f, 0.0f, colorFilterBorder)
        // Drawn last, the center covers the border wherever they overlap.
        canvas.drawBitmap(scaledBitmapQueue, 0.0f, 0.0f, colorFilterCenter)

        return drawableCustomer
    }

    companion object {
        fun getBitmapFromVectorDrawable(baseContext: Context, drawableId: Int): Bitmap {
            // The !! throws NullPointerException if the resource cannot be loaded.
            var drawable = ContextCompat.getDrawable(baseContext, drawableId)!!

            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = DrawableCompat.wrap(drawable).mutate()
            }

            // Rasterizes at the drawable's intrinsic size; a drawable reporting no intrinsic size
            // (-1) makes createBitmap throw IllegalArgumentException.
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, DefaultParam.DEFAULT_BITMAP_CONFIG)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }
}
