package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.BillItemRow
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal class BillReportAdsHandler(val activity: MainActivity) : Lambda<Unit>(2),
    Function2<Boolean, ArrayList<BillItemRow>, Unit> {
    // Shows a rewarded ad first when ads are enabled for the user, then opens the bill report
    override fun invoke(isSuccess: Boolean, billItems: ArrayList<BillItemRow>) {
        // Loading is hidden on both paths, before any ad or screen appears.
        activity.hideLoading()
        // Without an ad instance, or with ads off for this user, the report opens directly.
        if (activity.mRewardedAds != null && activity.appSetting.isShowAdsBanner(activity.mFirebaseUser.uid)) {
            activity.mRewardedAds!!.show(StartBillReportAfterAds(this))
        }else{
            activity.startBillReportActivity()
        }
    }

}
