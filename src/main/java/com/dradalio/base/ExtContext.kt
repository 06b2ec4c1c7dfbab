package com.dradalio.base

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.widget.Toast

import kotlin.math.roundToInt

/**
 * Short toast. A gravity such as Gravity.CENTER (17) or Gravity.CENTER_VERTICAL (16) moves it off
 * its default place near the bottom; without one it stays there.
 */
fun Context.toast(message: String, gravity: Int? = null) {
    val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
    if (gravity != null) toast.setGravity(gravity, 0, 0)
    toast.show()
}

fun Context.toastCenter(message: String) {
    toast(message, Gravity.CENTER)
}

/**
 * Warning buzz for refused actions, e.g. an empty bill or too little stock.
 */
fun Context.doVibrateLong() {
    doVibrate(400)
}

/**
 * Tap feedback for a bill change.
 */
fun Context.doVibrateShort() {
    doVibrate(50)
}

private fun Context.doVibrate(millis: Long) {
    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(millis)
    }
}

/**
 * Rounded to whole pixels, e.g. 300 dp is 900 px at density 3.
 */
fun Context.convertDpToPx(dp: Int): Int {
    return (dp * resources.displayMetrics.density).roundToInt()
}

/**
 * Product pad columns that fit the screen width at about 120 dp each, e.g. 3 on a 360 dp wide
 * phone; never below 1.
 */
fun getSpanCount(context: Context): Int {
    val metrics = context.resources.displayMetrics
    val widthDp = metrics.widthPixels / metrics.density
    return (widthDp / 120).toInt().coerceAtLeast(1)
}
