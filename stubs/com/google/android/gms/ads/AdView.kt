// Stand-in for AdMob's banner view (not served here): a plain FrameLayout that layouts can hold.
// There is no ad service on this machine, so every load answers "no ad" through the listener,
// on the main looper, and the view stays empty.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Read when the answer arrives, so a listener set just after loadAd still hears it. */
    var adListener: AdListener? = null

    private var destroyed = false

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (!destroyed) adListener?.onAdFailedToLoad(AdRequest.NO_FILL)
        }
    }

    fun destroy() {
        destroyed = true
    }
}
