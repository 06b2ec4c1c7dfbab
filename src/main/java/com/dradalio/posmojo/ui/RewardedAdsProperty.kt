package com.dradalio.posmojo.ui

import com.dradalio.libs.ads.RewardedAds
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

/**
 * Binds to the given activity, so get and set act on its live mRewardedAds field.
 */
internal class RewardedAdsProperty(activity: MainActivity) : MutablePropertyReference0(activity) {
    override fun getName(): String {
        return "mRewardedAds"
    }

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
     * The nullable cast lets null clear the ad; a non-RewardedAds value throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as MainActivity).mRewardedAds = value as RewardedAds?
    }

}
