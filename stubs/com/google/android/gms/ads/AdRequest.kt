// Stand-in for AdMob's ad request and listener (not served here): a request carries nothing, since
// the stand-in ad service answers every load with "no ad"; AdListener is what AdView reports to.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    internal companion object {
        /** The error code of a load that found no ad to show. */
        const val NO_FILL = 3
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}
