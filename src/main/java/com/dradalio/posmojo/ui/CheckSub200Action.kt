/*
 * No-argument callback that checks the "sub200" subscription and sets the stored expiration date
 * 30 days ahead if active, 30 days back if not.
 */
package com.dradalio.posmojo.ui

import com.dradalio.base.toYearMonthDayInt
import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.SubscriptionUtil
import java.util.Date

internal class CheckSub200Action(
    private val util: SubscriptionUtil,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        if (util.isSubscribed("sub200")) {
            activity.appSetting.subscriptionExpirationDate =
                DateTimeUtils.addDays(Date(), 30).toYearMonthDayInt()
        } else {
            activity.appSetting.subscriptionExpirationDate =
                DateTimeUtils.addDays(Date(), -30).toYearMonthDayInt()
            // When lapsed, also deletes the user's subscription data, ignoring completion.
            activity.mUserService
                .deleteSubscriptionData(activity.mFirebaseUser.uid) { }
        }
    }
}
