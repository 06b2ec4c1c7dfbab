/*
 * Bound, mutable reference to mRewardedAds on the MainActivity passed to the constructor: get and
 * set read and write it on that receiver, and name, getSignature and getOwner describe it for
 * reflection.
 */
package com.dradalio.posmojo.ui

import com.dradalio.libs.ads.RewardedAds
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class RewardedAdsProperty(activity: MainActivity) : MutablePropertyReference0(activity) {
    override val name: String get() {
        return "mRewardedAds"
    }

    /**
     * Must match the JVM getter of mRewardedAds on MainActivity.
     */
    override fun getSignature(): String {
        return "getMRewardedAds()Lcom/dradalio/libs/ads/RewardedAds;"
    }

    override fun getOwner(): KDeclarationContainer {
        return MainActivity::class
    }

    override fun get(): Any? {
        return (receiver as MainActivity).mRewardedAds
    }

    /**
     * The cast to non-null RewardedAds throws when value is null or not a RewardedAds.
     */
    override fun set(value: Any?) {
        (receiver as MainActivity).mRewardedAds = value as RewardedAds
    }

}
