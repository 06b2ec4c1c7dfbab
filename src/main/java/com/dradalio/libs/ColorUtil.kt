/*
 * Builds "#RRGGBB" strings from colour ints, random colours or a view's plain background.
 */
package com.dradalio.libs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import java.util.Random

fun getRandomColorCode(): String {
    val random = Random()
    return Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256)).toColorCode()
}

fun Int.toColorCode(): String {
    // Masking drops alpha, e.g. 0xFF00FF80 gives "#00FF80".
    return String.format("#%06X", 0xFFFFFF and this)
}

/**
 * Throws if the background is not a ColorDrawable.
 */
fun View.getBackgroundColorCode () : String {
    return (this.background as ColorDrawable).color.toColorCode()
}
