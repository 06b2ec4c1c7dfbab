/*
 * Hides loading, then opens the about screen, first showing an interstitial ad when one exists and
 * the settings allow ads for the current user.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.BillItemRow

internal class MainActivityStartAboutAdsCheck(val activity: MainActivity) : (Boolean, ArrayList<BillItemRow>) -> Unit {
    override fun invoke(result: Boolean, billItems: ArrayList<BillItemRow>) {
        activity.hideLoading()
        if (activity.mInterstitialAds != null && activity.appSetting.isShowAdsBanner(activity.mFirebaseUser.uid))
            activity.mInterstitialAds!!.show(MainActivityStartAboutAdsDone(this))
        else
            activity.startAboutThisAppActivity()
    }
}
