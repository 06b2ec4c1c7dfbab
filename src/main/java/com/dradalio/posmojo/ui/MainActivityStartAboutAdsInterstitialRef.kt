/*
 * Mutable property reference bound to a MainActivity that reads and writes its mInterstitialAds
 * field, naming MainActivity as owner and giving the getter's JVM signature.
 */
package com.dradalio.posmojo.ui

import com.dradalio.libs.ads.InterstitialAds
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal fun startAboutAdsInterstitialRef(activity: MainActivity) = object : MutablePropertyReference0(activity) {
    override fun get(): Any? = (receiver as MainActivity).mInterstitialAds

    // A value that is not an InterstitialAds, null included, throws on the cast and is never
    // stored.
    override fun set(value: Any?) {
        (receiver as MainActivity).mInterstitialAds = value as InterstitialAds
    }

    override val name: String
        get() = "mInterstitialAds"

    override fun getOwner(): KDeclarationContainer = MainActivity::class

    override fun getSignature(): String = "getMInterstitialAds()Lcom/dradalio/libs/ads/InterstitialAds;"
}
