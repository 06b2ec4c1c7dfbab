/*
 * Loads a rewarded ad on construction and shows it on demand, running the caller's function when
 * the user earns the reward. show counts calls in tryCount: when disabled the function runs at
 * once, when an ad is loaded it is shown, and otherwise the function runs only once tryCount
 * exceeds 3. Closing a shown ad always loads a new one through initAds, and resets tryCount only
 * when no reward was earned.
 */
package com.dradalio.libs.ads

import android.app.Activity
import android.util.Log

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.dradalio.posmojo.R

class RewardedAds(val activity: Activity) {
    /** Getting tag of this class */
    val tag = "RewardedAds"

    /** Whether rewarded ads are disabled */
    var isDisabled = false

    /** Number of show attempts */
    var tryCount = 0

    /** Late Init for RewardedAd */
    private lateinit var rewardedAd: RewardedAd

    /** Callback RewardedAds */
    var rewardedAdLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
        override fun onRewardedAdLoaded() {
            Log.d(tag, "onRewardedAdLoaded")
        }

        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            Log.d(tag, "onRewardedAdFailedToLoad")
        }
    }

    /**
     * initAds must run here because rewardedAd is lateinit and show reads its isLoaded.
     */
    init {
        initAds()
    }

    /** Init Ads RewardedAd */
    private fun initAds() {
        rewardedAd = RewardedAd(activity, activity.getString(R.string.admob_unit_id_rewarded))
        rewardedAd.loadAd(AdRequest.Builder().build(), rewardedAdLoadCallback)
    }

    /** Show Ads RewardedAd */
    fun show(function: () -> Unit) {
        // Local to each call, so the close callback of this showing sees only whether this showing
        // earned a reward.
        var isEarnedReward = false
        tryCount += 1
        if (isDisabled) function.invoke()
        else if (rewardedAd.isLoaded) {
            val adCallback = object : RewardedAdCallback() {
                override fun onUserEarnedReward(p0: RewardItem) {
                    isEarnedReward = true
                    function.invoke()
                }

                override fun onRewardedAdClosed() {
                    super.onRewardedAdClosed()

                    /** Process when reward are success */
                    if (isEarnedReward) {
                        initAds()
                        Log.d(tag, "onRewardedAdClosed true")
                    } else {
                        tryCount = 0
                        initAds()
                        Log.d(tag, "onRewardedAdClosed false")
                    }
                }
            }
            rewardedAd.show(activity, adCallback)
        } else if (tryCount > 3) function.invoke()
    }

    /** Disabled Ads RewardedAd */
    fun disabledAds() {
        isDisabled = true
    }
}
