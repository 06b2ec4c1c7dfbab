/*
 * Bound reference to mBannerAds, resolving the field's value when invoked.
 */
package com.dradalio.posmojo.ui

internal val MainActivity.initAdsBannerRef
    get() = this::mBannerAds
