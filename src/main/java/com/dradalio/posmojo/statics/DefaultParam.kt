package com.dradalio.posmojo.statics

import android.graphics.Bitmap

/**
 * Shared defaults: a 32-bit ARGB bitmap configuration and the bill-number prefix.
 */
object DefaultParam {
    val DEFAULT_BITMAP_CONFIG: Bitmap.Config = Bitmap.Config.ARGB_8888
    const val BILL_NO_PREFIX = "RE"
}
