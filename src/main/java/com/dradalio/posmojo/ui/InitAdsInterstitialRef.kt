/*
 * Bound reference to mInterstitialAds, resolving the field's value when invoked.
 */
package com.dradalio.posmojo.ui

internal val MainActivity.initAdsInterstitialRef
    get() = this::mInterstitialAds
