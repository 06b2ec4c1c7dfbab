/*
 * Given to mRewardedAds.show by BillReportAdsHandler; invoking it opens the bill report.
 */
package com.dradalio.posmojo.ui

import kotlin.jvm.internal.Lambda

internal class StartBillReportAfterAds(val handler: BillReportAdsHandler) : Lambda<Unit>(0),
    Function0<Unit> {
    override fun invoke() {
        handler.activity.startBillReportActivity()
    }

}
