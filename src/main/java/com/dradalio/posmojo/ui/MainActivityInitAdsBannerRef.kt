/*
 * Builds a mutable property reference bound to one MainActivity, whose get and set read and write
 * that activity's mBannerAds field.
 */
package com.dradalio.posmojo.ui

import com.dradalio.libs.ads.BannerAds
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal fun initAdsBannerRef(activity: MainActivity) = object : MutablePropertyReference0(activity) {
    override fun get(): Any? = (receiver as MainActivity).mBannerAds

    // The cast makes any value that is not a BannerAds, null included, throw instead of being
    // stored.
    override fun set(value: Any?) {
        (receiver as MainActivity).mBannerAds = value as BannerAds
    }

    override val name: String
        get() = "mBannerAds"

    override fun getOwner(): KDeclarationContainer = MainActivity::class

    override fun getSignature(): String = "getMBannerAds()Lcom/dradalio/libs/ads/BannerAds;"
}
