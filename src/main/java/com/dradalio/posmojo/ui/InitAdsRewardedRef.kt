/*
 * Bound reference to mRewardedAds, resolving the field's value when invoked.
 */
package com.dradalio.posmojo.ui

internal val MainActivity.initAdsRewardedRef
    get() = this::mRewardedAds
