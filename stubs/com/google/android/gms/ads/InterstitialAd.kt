// Stand-in for AdMob's interstitial ad (not served here): with no ad service on this machine every
// load answers "no ad" through the AdListener on the main looper, so isLoaded stays false and
// show() has nothing to show.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(context: Context) {

    var adUnitId: String? = null

    /** Read when the answer arrives, so a listener set just after loadAd still hears it. */
    var adListener: AdListener? = null

    /** No load ever finds an ad. */
    val isLoaded = false

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdFailedToLoad(AdRequest.NO_FILL) }
    }

    /** No ad was ever loaded, so there is nothing to show. */
    fun show() {
    }
}
