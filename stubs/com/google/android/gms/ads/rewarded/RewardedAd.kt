// Stand-in for AdMob's rewarded ad (not served here): with no ad service on this machine every load
// answers "no ad" through RewardedAdLoadCallback on the main looper, so isLoaded stays false and
// the callers' fallback paths run.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest

class RewardedAd(context: Context, adUnitId: String) {

    /** No load ever finds an ad. */
    val isLoaded = false

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        Handler(Looper.getMainLooper()).post { callback.onRewardedAdFailedToLoad(AdRequest.NO_FILL) }
    }

    /** No ad was ever loaded, so there is nothing to show and no reward to give. */
    fun show(activity: Activity, callback: RewardedAdCallback) {
    }
}

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(errorCode: Int) {}
}

abstract class RewardedAdCallback {
    abstract fun onUserEarnedReward(reward: RewardItem)
    open fun onRewardedAdClosed() {}
}

/** The reward a watched ad grants; callers read none of its fields. */
interface RewardItem
