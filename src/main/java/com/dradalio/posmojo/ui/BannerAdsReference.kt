/*
 * Acts as a mutable property reference to the given activity's mBannerAds, with name, owner and
 * signature describing it and get and set using the receiver.
 */
package com.dradalio.posmojo.ui

import com.dradalio.libs.ads.BannerAds
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class BannerAdsReference(activity: ProductInputActivity) : MutablePropertyReference0(activity) {
    override val name get() = "mBannerAds"

    override fun getOwner(): KDeclarationContainer =  Reflection.getOrCreateKotlinClass(ProductInputActivity::class.java)

    override fun getSignature() = "getMBannerAds()Lcom/dradalio/libs/ads/BannerAds;"

    override fun get(): Any? {
        return (receiver as ProductInputActivity).mBannerAds
    }

    /**
     * Any value that is not a BannerAds, null included, fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as ProductInputActivity).mBannerAds = value as BannerAds
    }
}
