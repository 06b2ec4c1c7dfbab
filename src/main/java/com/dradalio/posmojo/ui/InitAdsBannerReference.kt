/*
 * Wraps the mBannerAds field of one CheckoutActivity as a mutable property reference; reads and
 * writes pass straight through to that activity, and the reported name and getter signature
 * identify the field.
 */
package com.dradalio.posmojo.ui

import com.dradalio.libs.ads.BannerAds

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class InitAdsBannerReference(activity: CheckoutActivity): MutablePropertyReference0(activity) {
    override fun getOwner(): KDeclarationContainer? {
        return kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(CheckoutActivity::class.java)
    }

    override val name: String get() {
        return "mBannerAds"
    }

    override fun getSignature(): String {
        return "getMBannerAds()Lcom/dradalio/libs/ads/BannerAds;"
    }

    override fun get(): BannerAds? {
        return (this.receiver as com.dradalio.posmojo.ui.CheckoutActivity).mBannerAds
    }

    /**
     * The value must be a non-null BannerAds, or the cast throws.
     */
    override fun set(value: Any?) {
        (this.receiver as com.dradalio.posmojo.ui.CheckoutActivity).mBannerAds = value as com.dradalio.libs.ads.BannerAds
    }
}
