/*
 * Checks AppSetting rules on a setting of the test application. The subscription counts as expired
 * when no date is set or the date is yesterday, and not when it is today; forceProEnable overrides
 * an old date. While expired, branchWholesaleEnable reads false even after being set true. QR
 * payment depends on the default time zone, which is restored in finally so later tests keep
 * theirs.
 */
package com.dradalio.posmojo.service

import com.dradalio.base.toYearMonthDayInt
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.statics.PaymentMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AppSettingTest {

    private val setting = AppSetting(RuntimeEnvironment.getApplication())

    @Test
    fun theSubscriptionCountsAsExpiredUntilItRunsToTodayOrProIsForcedAndThenGatesWholesale() {
        setting.branchWholesaleEnable = true
        // No expiration date is set yet, so the subscription is expired and wholesale reads false
        // although it was set true.
        assertTrue(setting.isSubscriptionExpired())
        assertFalse(setting.branchWholesaleEnable)
        setting.subscriptionExpirationDate = DateTimeUtils.getAbsoluteYesterdayDate().toYearMonthDayInt()
        assertTrue(setting.isSubscriptionExpired())
        setting.subscriptionExpirationDate = DateTimeUtils.getAbsoluteToDayDate().toYearMonthDayInt()
        assertFalse(setting.isSubscriptionExpired())
        // The same stored true shows again once the subscription runs to today.
        assertTrue(setting.branchWholesaleEnable)
        // A long-past date, which forceProEnable alone must override.
        setting.subscriptionExpirationDate = 20200101
        setting.forceProEnable = true
        assertFalse(setting.isSubscriptionExpired())
    }

    @Test
    fun qrPaymentIsOnlyOfferedInTheBangkokZoneOtherwiseCash() {
        val zone = TimeZone.getDefault()
        try {
            setting.paymentMethod = PaymentMethod.qr_pay
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"))
            assertTrue(setting.qrCodePayOn)
            assertEquals(PaymentMethod.qr_pay, setting.paymentMethod)
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
            assertFalse(setting.qrCodePayOn)
            // The stored qr_pay now reads back as cash.
            assertEquals(PaymentMethod.cash, setting.paymentMethod)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
