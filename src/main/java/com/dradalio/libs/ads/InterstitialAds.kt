package com.dradalio.libs.ads

import android.app.Activity
import android.util.Log

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.dradalio.posmojo.R

class InterstitialAds(val activity: Activity) {
    /** Getting tag of this class */
    val tag = "InterstitialAds"

    /** Whether interstitial ads are disabled */
    var isDisabled = false

    /** The interstitial, loading from construction so an ad may be ready by the first show */
    private val interstitialAd = InterstitialAd(activity)

    init {
        interstitialAd.adUnitId = activity.getString(R.string.admob_unit_id_interstitial)
        loadAds()
    }

    /** Load Ads InterstitialAd */
    private fun loadAds() {
        interstitialAd.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d(tag, "onAdFailedToLoad")
            }
        }
        interstitialAd.loadAd(AdRequest.Builder().build())
    }

    /** Show Ads InterstitialAd */
    fun show(function: () -> Unit) {
        // The function runs once the ad is closed, or at once when ads are disabled or no ad is
        // loaded, so the caller's next step always happens.
        if (!isDisabled && interstitialAd.isLoaded) {
            interstitialAd.adListener = object : AdListener() {
                override fun onAdClosed() {
                    Log.d(tag, "onAdClosed")
                    loadAds()
                    function.invoke()
                }
            }
            interstitialAd.show()
        } else function.invoke()
    }

    /** Disabled Ads InterstitialAd */
    fun disabledAds() {
        isDisabled = true
    }
}
