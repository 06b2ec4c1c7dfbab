/*
 * Callback handed to the interstitial's show call; invoking it opens the about screen.
 */
package com.dradalio.posmojo.ui

internal class MainActivityStartAboutAdsDone(val outer: MainActivityStartAboutAdsCheck) : () -> Unit {
    override fun invoke() {
        outer.activity.startAboutThisAppActivity()
    }
}
