/*
 * Turns drawable resources into square map-marker descriptors for Google Maps.
 */
package com.dradalio.libs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.dradalio.posmojo.R

class MarkerIcon {
    companion object {
        private fun bitmapDescriptorGen(context: Context, @DrawableRes iconId: Int, widthHeight: Int): BitmapDescriptor {
            // The cast requires a bitmap drawable; any other type, such as a vector, throws
            // ClassCastException. Scaling with filter false uses no smoothing.
            val drawable = AppCompatResources.getDrawable(context, iconId) as BitmapDrawable
            val bitmap = Bitmap.createScaledBitmap(drawable.bitmap, widthHeight, widthHeight, false)
            return BitmapDescriptorFactory.fromBitmap(bitmap)
        }

        fun iconMarker1(context: Context): BitmapDescriptor {
            val icon = R.drawable.ic_add
            // 150 is in pixels, not dp, so the on-screen size varies with screen density.
            return bitmapDescriptorGen(context, icon, 150)
        }

    }
}
