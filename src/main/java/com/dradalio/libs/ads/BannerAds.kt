/*
 * Wraps one banner AdView: loadAds makes it visible, requests an ad and attaches a listener that
 * shows the view on load, logs the other events and runs the doOnAdOpened function when the ad
 * opens. removeAds destroys the view and then hides it.
 */
package com.dradalio.libs.ads

import android.content.Context
import android.util.Log
import android.view.View

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class BannerAds(val context: Context, private val adView: AdView) {
    val TAG = this::class.java.simpleName

    /** Declared Ad Request */
    private var adRequest = AdRequest.Builder()

    /** Declared first the listener var as empty function */
    var doOnAdOpened: () -> Unit = {}

    /** On Ad Opened Listener */
    fun setOnAdOpened(function: () -> Unit) {
        doOnAdOpened = function
    }

    /** Declared Load Ad */
    fun loadAds() {
        adView.visibility = View.VISIBLE
        adView.loadAd(adRequest.build())
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                showAds()
                Log.d(TAG, "onAdLoaded")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d(TAG, "onAdFailedToLoad")
            }

            override fun onAdOpened() {
                Log.d(TAG, "onAdOpened")
                // Reads doOnAdOpened when the event fires, so a function set through setOnAdOpened
                // after loadAds still runs; the default does nothing.
                doOnAdOpened.invoke()
            }

            override fun onAdClicked() {
                Log.d(TAG, "onAdClicked")
            }

            override fun onAdLeftApplication() {
                Log.d(TAG, "onAdLeftApplication")
            }

            override fun onAdClosed() {
                Log.d(TAG, "onAdClosed")
            }
        }
    }

    /** Show Ads */
    fun showAds() {
        adView.visibility = View.VISIBLE
    }

    /** Hide Ads */
    private fun hideAds() {
        // GONE, unlike the VISIBLE set in loadAds and showAds, also frees the layout space the
        // banner took.
        adView.visibility = View.GONE
    }

    /** Remove Ads */
    fun removeAds() {
        adView.destroy()
        hideAds()
    }
}
