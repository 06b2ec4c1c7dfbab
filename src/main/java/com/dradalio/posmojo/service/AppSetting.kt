/*
 * Keeps the point-of-sale app's device, business, branch, billing, payment and ad settings in the
 * default SharedPreferences. Each persisted property reads its key on every get and writes with
 * apply() on every set. syncBusiness and syncBranch copy a fetched BusinessRow or BranchRow into
 * those keys, so later getters return the synced values until the next sync. Several getters are
 * more than plain reads: subscription checks decide the discount, wholesale and ad results, the
 * logo-enable flags decide the logo URLs, and the device time zone decides the payment method.
 * Enum settings are stored by name and parsed back, and a few flags live only in memory.
 */
package com.dradalio.posmojo.service

import android.Manifest
import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.dradalio.base.getSpanCount
import com.dradalio.base.toYearMonthDayInt
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.BranchRow
import com.dradalio.posmojo.firebase.pojo.BusinessRow
import com.dradalio.posmojo.statics.CashierMode
import com.dradalio.posmojo.statics.Currency
import com.dradalio.posmojo.statics.PaymentMethod
import com.dradalio.posmojo.statics.PosDeviceState

import java.util.Date
import java.util.TimeZone

/**
 * Holds no cached copies of persisted values, so two instances built on the same Context see each
 * other's writes through the shared preference file.
 */
class AppSetting(val context: Context) {
    /**
     * This is the app-wide default preference file, so these keys share a namespace with any
     * preference screen that uses the same file.
     */
    private var sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * These are the preference key strings. Renaming one makes the stored value unreachable, and
     * the getter then returns its default.
     */
    companion object {
        private const val DEVICE_ACCESS_ID = "device_access_id"
        private const val FORCE_PRO_ENABLE = "force_pro_enable"
        private const val PRODUCT_IMAGE_LIMIT = "product_image_limit"

        private const val PARENT_SUBSCRIPTION_EXPIRATION_DATE = "parent_subscription_expiration_date"
        private const val SUBSCRIPTION_EXPIRATION_DATE = "subscription_expiration_date"

        private const val BUSINESS_ID = "business_id"
        private const val BUSINESS_NAME = "business_name"
        private const val BUSINESS_ADDRESS = "business_address"
        private const val BUSINESS_PHONE = "business_phone"
        private const val BUSINESS_BILL_LOGO_URL = "business_bill_logo_url"
        private const val BUSINESS_BILL_FOOTER = "business_bill_footer"
        private const val BUSINESS_TAX_ID = "business_tax_id"
        private const val BUSINESS_NUM_PAD_ENABLE = "business_num_pad_enable"
        private const val BUSINESS_BILL_LOGO_ENABLE = "business_bill_logo_enable"
        private const val BUSINESS_SUMMARY_ITEM_ENABLE = "business_summary_item_enable"
        private const val BUSINESS_CURRENCY = "business_currency"

        private const val BRANCH_ID = "branch_id"
        private const val BRANCH_NAME = "branch_name"
        private const val BRANCH_ADDRESS = "branch_address"
        private const val BRANCH_PHONE = "branch_phone"
        private const val BRANCH_BILL_LOGO_URL = "branch_bill_logo_url"
        private const val BRANCH_BILL_FOOTER = "branch_bill_footer"
        private const val BRANCH_TAX_ID = "branch_tax_id"
        private const val BRANCH_NUM_PAD_ENABLE = "branch_num_pad_enable"
        private const val BRANCH_CASHIER_MODE = "branch_cashier_mode"
        private const val BRANCH_PROMOTION_ENABLE = "branch_promotion_enable"
        private const val BRANCH_SHOW_STOCK_CASHIER_ENABLE = "branch_show_stock_cashier_enable"
        private const val BRANCH_CAN_DISCOUNT_ENABLE = "branch_can_discount_enable"
        private const val BRANCH_SHIFT_SALES_ENABLE = "branch_shift_sales_enable"
        private const val BRANCH_WHOLESALE_ENABLE = "branch_wholesale_enable"
        private const val BRANCH_BILL_OFFICER_NAME_ENABLE = "branch_bill_officer_name_enable"
        private const val BRANCH_BILL_LOGO_ENABLE = "branch_bill_logo_enable"
        private const val BRANCH_SUMMARY_ITEM_ENABLE = "branch_summary_item_enable"
        private const val BRANCH_PERCENT_OF_COST = "branch_percent_of_cost"

        private const val BRANCH_CURRENCY = "branch_currency"

        private const val USER_ID_DEVICE_OWNER = "user_id_device_owner"
        private const val USER_ID_OFFICER = "user_id_officer"

        private const val PRODUCT_PAD_COLUMN_NUM = "product_pad_column_num"
        private const val FONT_SIZE_PRINTING = "font_size_printing"
        private const val LUGENT_PAY_ENABLE = "lugent_pay_enable"

        private const val PP_WALLET_ID = "pp_wallet_id"
        private const val PP_COMPANY_DATA = "pp_company_data"
        private const val PP_WALLET_TYPE_CODE = "pp_wallet_type_code"

        private const val BILL_ID_CURRENT = "bill_id_current"
        private const val BILL_NO_PREFIX = "bill_no_prefix"

        private const val PAYMENT_METHOD = "payment_method"
        private const val PAY_SOUND_ON = "pay_sound_on"

        private const val POS_DEVICE_STATE = "pos_device_state"

        private const val BARCODE_SCANNER_METHOD = "barcode_scanner_method"

        private const val HIDE_ADS_BANNER_DATE = "hide_ads_banner_date"
        private const val HIDE_ADS_REWARDED_VIDEO_DATE = "hide_ads_rewarded_video_date"
        private const val HIDE_ADS_INTERSTITIAL_DATE = "hide_ads_interstitial_date"
    }

    /**
     * Maps each permission to a label read from resources once, when the instance is built. A
     * locale change afterwards does not refresh these labels.
     */
    val permissionsWantedMap = mapOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE to context.getString(R.string.write_external_storage),
            Manifest.permission.CAMERA to context.getString(R.string.access_camera),
            Manifest.permission.ACCESS_FINE_LOCATION to context.getString(R.string.access_gps)
    )

    /**
     * Reads back an empty string when nothing has been stored yet, never null.
     */
    var deviceAccessId: String
        get() = sharedPreferences.getString(DEVICE_ACCESS_ID, "") ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(DEVICE_ACCESS_ID, lastVal).apply()
        }

    /**
     * When this is true, isSubscriptionExpired returns false whatever expiration date is stored.
     */
    var forceProEnable: Boolean
        get() = sharedPreferences.getBoolean(FORCE_PRO_ENABLE, false)
        set(value) {
            sharedPreferences.edit().putBoolean(FORCE_PRO_ENABLE, value).apply()
        }

    /**
     * Defaults to 200 until a value is stored.
     */
    var productImageLimit: Int
        get() = sharedPreferences.getInt(PRODUCT_IMAGE_LIMIT, 200)
        set(lastVal) {
            sharedPreferences.edit().putInt(PRODUCT_IMAGE_LIMIT, lastVal).apply()
        }

    /**
     * The expiration dates are Ints compared numerically against today's toYearMonthDayInt value.
     * A missing key falls back to the fixed default in the getter, which makes the subscription
     * read as expired.
     */
    var parentSubscriptionExpirationDate: Int
        get() = sharedPreferences.getInt(PARENT_SUBSCRIPTION_EXPIRATION_DATE, 20200101)
        set(lastVal) {
            sharedPreferences.edit().putInt(PARENT_SUBSCRIPTION_EXPIRATION_DATE, lastVal).apply()
        }

    var subscriptionExpirationDate: Int
        get() = sharedPreferences.getInt(SUBSCRIPTION_EXPIRATION_DATE, 20200101)
        set(lastVal) {
            sharedPreferences.edit().putInt(SUBSCRIPTION_EXPIRATION_DATE, lastVal).apply()
        }

    /**
     * Expired means the stored date is strictly less than today's value. A date equal to today
     * still counts as active for the whole day.
     */
    fun isSubscriptionExpired() =
            if (forceProEnable) false
            else subscriptionExpirationDate < DateTimeUtils.getAbsoluteToDayDate().toYearMonthDayInt()

    /**
     * Unlike isSubscriptionExpired, this ignores forceProEnable.
     */
    fun isParentSubscriptionExpired() =
            parentSubscriptionExpirationDate < DateTimeUtils.getAbsoluteToDayDate().toYearMonthDayInt()

    /**
     * These three flags are plain fields, not saved to preferences, so each new instance starts
     * with them false.
     */
    var showBannerAds = false
    var showRewardedVideoAds = false
    var showInterstitialAds = false

    /**
     * Stores today's value from Date(). isHideAdsBanner compares against Date() as well, so ads
     * stay hidden only until that value changes on the next day.
     */
    fun hideAdsBannerToday() {
        hideAdsBannerDate = Date().toYearMonthDayInt()
    }

    /**
     * Writes yesterday's value, the same value the getter uses as its default. The equality test
     * in isHideAdsBanner then fails, and the banner shows unless a subscription hides it.
     */
    fun showAdsBannerToday() {
        hideAdsBannerDate =
                DateTimeUtils.getAbsoluteYesterdayDate().toYearMonthDayInt()
    }

    /**
     * Banner ads are hidden if they were hidden today or the subscription is active. On another
     * owner's device, an active parent subscription also hides them. Example: current user differs
     * from the owner, own subscription expired, parent active: the result is true.
     */
    fun isHideAdsBanner(userIdCurrent: String): Boolean =
            if (isOnOtherBranchMode(userIdCurrent)) {
                hideAdsBannerDate == Date().toYearMonthDayInt()
                        || !isSubscriptionExpired()
                        || !isParentSubscriptionExpired()
            } else {
                // On the owner's own device, the parent subscription plays no part.
                hideAdsBannerDate == Date().toYearMonthDayInt()
                        || !isSubscriptionExpired()
            }

    fun isShowAdsBanner(userIdCurrent: String) = !isHideAdsBanner(userIdCurrent)

    /**
     * Private, so callers change it only through hideAdsBannerToday and showAdsBannerToday. The
     * default is recomputed on each read, so a missing key always reads as yesterday.
     */
    private var hideAdsBannerDate: Int
        get() = sharedPreferences.getInt(
                HIDE_ADS_BANNER_DATE,
                DateTimeUtils.getAbsoluteYesterdayDate().toYearMonthDayInt()
        )
        set(lastVal) {
            sharedPreferences.edit().putInt(HIDE_ADS_BANNER_DATE, lastVal).apply()
        }

    /**
     * Like the banner date, a missing key reads as yesterday. Nothing in this class compares these
     * two dates with today.
     */
    var hideAdsRewardedVideoDate: Int
        get() = sharedPreferences.getInt(
                HIDE_ADS_REWARDED_VIDEO_DATE,
                DateTimeUtils.getAbsoluteYesterdayDate().toYearMonthDayInt()
        )
        set(lastVal) {
            sharedPreferences.edit().putInt(HIDE_ADS_REWARDED_VIDEO_DATE, lastVal).apply()
        }

    var hideAdsInterstitialDate: Int
        get() = sharedPreferences.getInt(
                HIDE_ADS_INTERSTITIAL_DATE,
                DateTimeUtils.getAbsoluteYesterdayDate().toYearMonthDayInt()
        )
        set(lastVal) {
            sharedPreferences.edit().putInt(HIDE_ADS_INTERSTITIAL_DATE, lastVal).apply()
        }

    /**
     * Compares with != on String?, so a null owner and a non-null current id count as other-branch
     * mode, while two nulls do not.
     */
    fun isOnOtherBranchMode(userIdCurrent: String?) = userIdOwner != userIdCurrent

    /**
     * Only the fields assigned here are overwritten. The phone number, logo-enable and
     * summary-item flags keep whatever was stored before.
     */
    fun syncBusiness(businessRow: BusinessRow) {
        // The id is written first. A null id throws here before any other field is changed.
        businessId = businessRow.id ?: throw NullPointerException()

        businessNumPadEnable = businessRow.data.num_pad_enable

        // Null text fields are stored as empty strings, which clears any earlier value.
        businessName = businessRow.data.name ?: ""
        businessAddress = businessRow.data.address ?: ""
        businessTaxId = businessRow.data.tax_id ?: ""
        businessBillLogoUrl = businessRow.data.bill_logo_url ?: ""
        businessBillFooter = businessRow.data.bill_footer ?: ""
    }

    /**
     * Passes null as the default and then maps null to an empty string, so callers never see null.
     */
    var businessId: String
        get() = sharedPreferences.getString(BUSINESS_ID, null) ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(BUSINESS_ID, lastVal).apply()
        }

    var businessName: String
        get() = sharedPreferences.getString(BUSINESS_NAME, null) ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(BUSINESS_NAME, lastVal).apply()
        }

    var businessAddress: String
        get() = sharedPreferences.getString(BUSINESS_ADDRESS, null) ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(BUSINESS_ADDRESS, lastVal).apply()
        }

    var businessPhoneNumber: String
        get() = sharedPreferences.getString(BUSINESS_PHONE, null) ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(BUSINESS_PHONE, lastVal).apply()
        }

    /**
     * Returns an empty string while businessBillLogoEnable is false, even if a URL is stored. The
     * setter stores the URL regardless of the flag.
     */
    var businessBillLogoUrl: String
        get() = if (businessBillLogoEnable)
            sharedPreferences.getString(BUSINESS_BILL_LOGO_URL, null) ?: "" else ""
        set(lastVal) {
            sharedPreferences.edit().putString(BUSINESS_BILL_LOGO_URL, lastVal).apply()
        }

    var businessBillFooter: String
        get() = sharedPreferences.getString(BUSINESS_BILL_FOOTER, null) ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(BUSINESS_BILL_FOOTER, lastVal).apply()
        }

    var businessTaxId: String
        get() = sharedPreferences.getString(BUSINESS_TAX_ID, null) ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(BUSINESS_TAX_ID, lastVal).apply()
        }

    var businessNumPadEnable: Boolean
        get() = sharedPreferences.getBoolean(BUSINESS_NUM_PAD_ENABLE, false)
        set(lastVal) {
            sharedPreferences.edit().putBoolean(BUSINESS_NUM_PAD_ENABLE, lastVal).apply()
        }

    /**
     * Also gates businessBillLogoUrl. syncBusiness never sets it, so it keeps its prior or default
     * value.
     */
    var businessBillLogoEnable: Boolean
        get() = sharedPreferences.getBoolean(BUSINESS_BILL_LOGO_ENABLE, false)
        set(lastVal) {
            sharedPreferences.edit().putBoolean(BUSINESS_BILL_LOGO_ENABLE, lastVal).apply()
        }

    var businessSummaryItemEnable: Boolean
        get() = sharedPreferences.getBoolean(BUSINESS_SUMMARY_ITEM_ENABLE, false)
        set(lastVal) {
            sharedPreferences.edit().putBoolean(BUSINESS_SUMMARY_ITEM_ENABLE, lastVal).apply()
        }

    /**
     * Copies every branch field it sets, in order. A null id aborts the sync before any other key
     * is written.
     */
    fun syncBranch(branchRow: BranchRow) {
        branchId = branchRow.id ?: throw NullPointerException()

        branchNumPadEnable = branchRow.data.num_pad_enable
        // A null cashier mode is stored as standard, so needCutIngredients and needDinnerTable
        // both become false.
        branchCashierMode = branchRow.data.cashier_mode ?: CashierMode.standard
        branchPromotionEnable = branchRow.data.promotion_enable
        branchShowStockCashierEnable = branchRow.data.show_stock_cashier_enable
        branchSummaryItemEnable = branchRow.data.summary_item_enable
        branchCanDiscountEnable = branchRow.data.can_discount_enable
        branchShiftSalesEnable = branchRow.data.shift_sales_enable
        branchWholesaleEnable = branchRow.data.wholesale_enable
        branchBillOfficerNameEnable = branchRow.data.bill_officer_name_enable
        branchBillLogoEnable = branchRow.data.bill_logo_enable

        branchName = branchRow.data.name ?: ""
        branchAddress = branchRow.data.address ?: ""
        branchPhoneNumber = branchRow.data.phone_number ?: ""
        branchTaxId = branchRow.data.tax_id ?: ""
        branchBillLogoUrl = branchRow.data.bill_logo_url ?: ""
        branchBillFooter = branchRow.data.bill_footer ?: ""

        branchPercentOfCost = branchRow.data.percent_of_cost
        // A null default currency is stored as THB.
        branchCurrency = branchRow.data.default_currency ?: Currency.THB

        // A null prefix is stored as RE, the same default that billNoPrefix reads back.
        billNoPrefix = branchRow.data.bill_no_prefix ?: "RE"
    }

    var branchId: String
        get() = sharedPreferences.getString(BRANCH_ID, null) ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(BRANCH_ID, lastVal).apply()
        }

    var branchName: String
        get() = sharedPreferences.getString(BRANCH_NAME, null) ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(BRANCH_NAME, lastVal).apply()
        }

    var branchAddress: String
        get() = sharedPreferences.getString(BRANCH_ADDRESS, null) ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(BRANCH_ADDRESS, lastVal).apply()
        }

    var branchPhoneNumber: String
        get() = sharedPreferences.getString(BRANCH_PHONE, null) ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(BRANCH_PHONE, lastVal).apply()
        }

    var branchBillLogoUrl: String
        get() = if (branchBillLogoEnable)
            sharedPreferences.getString(BRANCH_BILL_LOGO_URL, null) ?: "" else ""
        set(lastVal) {
            sharedPreferences.edit().putString(BRANCH_BILL_LOGO_URL, lastVal).apply()
        }

    var branchBillFooter: String
        get() = sharedPreferences.getString(BRANCH_BILL_FOOTER, null) ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(BRANCH_BILL_FOOTER, lastVal).apply()
        }

    var branchTaxId: String
        get() = sharedPreferences.getString(BRANCH_TAX_ID, null) ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(BRANCH_TAX_ID, lastVal).apply()
        }

    var branchNumPadEnable: Boolean
        get() = sharedPreferences.getBoolean(BRANCH_NUM_PAD_ENABLE, false)
        set(lastVal) {
            sharedPreferences.edit().putBoolean(BRANCH_NUM_PAD_ENABLE, lastVal).apply()
        }

    /**
     * The enum is stored by name. An unknown stored name makes valueOf throw, and the catch
     * returns standard.
     */
    var branchCashierMode: CashierMode
        get() = try {
            CashierMode.valueOf(
                    sharedPreferences.getString(
                            BRANCH_CASHIER_MODE,
                            CashierMode.standard.name
                    )!!
            )
        } catch (e: Exception) {
            CashierMode.standard
        }
        set(lastVal) {
            sharedPreferences.edit().putString(BRANCH_CASHIER_MODE, lastVal.name).apply()
        }

    /**
     * Uses the same condition as needDinnerTable: true only for the bistro and restaurant modes.
     */
    fun needCutIngredients() =
            branchCashierMode == CashierMode.bistro || branchCashierMode == CashierMode.restaurant

    fun needDinnerTable() =
            branchCashierMode == CashierMode.bistro || branchCashierMode == CashierMode.restaurant

    var branchPromotionEnable: Boolean
        get() = sharedPreferences.getBoolean(BRANCH_PROMOTION_ENABLE, false)
        set(lastVal) {
            sharedPreferences.edit().putBoolean(BRANCH_PROMOTION_ENABLE, lastVal).apply()
        }

    var branchShowStockCashierEnable: Boolean
        get() = sharedPreferences.getBoolean(BRANCH_SHOW_STOCK_CASHIER_ENABLE, false)
        set(lastVal) {
            sharedPreferences.edit().putBoolean(BRANCH_SHOW_STOCK_CASHIER_ENABLE, lastVal).apply()
        }

    /**
     * An expired subscription forces this to true. Otherwise a missing key also reads true, unlike
     * most flags here, which default to false.
     */
    var branchCanDiscountEnable: Boolean
        get() = if (isSubscriptionExpired()) true else
            sharedPreferences.getBoolean(BRANCH_CAN_DISCOUNT_ENABLE, true)
        set(lastVal) {
            sharedPreferences.edit().putBoolean(BRANCH_CAN_DISCOUNT_ENABLE, lastVal).apply()
        }

    var branchShiftSalesEnable: Boolean
        get() = sharedPreferences.getBoolean(BRANCH_SHIFT_SALES_ENABLE, false)
        set(lastVal) {
            sharedPreferences.edit().putBoolean(BRANCH_SHIFT_SALES_ENABLE, lastVal).apply()
        }

    /**
     * An expired subscription forces this to false whatever is stored. Setting it while expired
     * saves the value but has no effect until renewal.
     */
    var branchWholesaleEnable: Boolean
        get() = if (isSubscriptionExpired()) false else
            sharedPreferences.getBoolean(BRANCH_WHOLESALE_ENABLE, false)
        set(lastVal) {
            sharedPreferences.edit().putBoolean(BRANCH_WHOLESALE_ENABLE, lastVal).apply()
        }

    var branchBillOfficerNameEnable: Boolean
        get() = sharedPreferences.getBoolean(BRANCH_BILL_OFFICER_NAME_ENABLE, false)
        set(lastVal) {
            sharedPreferences.edit().putBoolean(BRANCH_BILL_OFFICER_NAME_ENABLE, lastVal).apply()
        }

    var branchBillLogoEnable: Boolean
        get() = sharedPreferences.getBoolean(BRANCH_BILL_LOGO_ENABLE, false)
        set(lastVal) {
            sharedPreferences.edit().putBoolean(BRANCH_BILL_LOGO_ENABLE, lastVal).apply()
        }

    var branchSummaryItemEnable: Boolean
        get() = sharedPreferences.getBoolean(BRANCH_SUMMARY_ITEM_ENABLE, false)
        set(lastVal) {
            sharedPreferences.edit().putBoolean(BRANCH_SUMMARY_ITEM_ENABLE, lastVal).apply()
        }

    /**
     * With the key missing, getString returns an empty string, which valueOf rejects, so the catch
     * yields THB. The same happens for any name that is not a Currency constant.
     */
    var branchCurrency: Currency
        get() = try {
            Currency.valueOf(
                    sharedPreferences.getString(BRANCH_CURRENCY, "") ?: "THB"
            )
        } catch (e: Exception) {
            Currency.THB
        }
        set(lastVal) {
            sharedPreferences.edit().putString(BRANCH_CURRENCY, lastVal.name).apply()
        }

    /**
     * Defaults to 80 until a branch sync stores percent_of_cost.
     */
    var branchPercentOfCost: Int
        get() = sharedPreferences.getInt(BRANCH_PERCENT_OF_COST, 80)
        set(lastVal) {
            sharedPreferences.edit().putInt(BRANCH_PERCENT_OF_COST, lastVal).apply()
        }

    /**
     * Nullable. When it is null, isOnOtherBranchMode is true for any non-null current user id.
     */
    var userIdOwner: String?
        get() = sharedPreferences.getString(USER_ID_DEVICE_OWNER, null)
        set(lastVal) {
            sharedPreferences.edit().putString(USER_ID_DEVICE_OWNER, lastVal).apply()
        }

    var userIdOfficer: String?
        get() = sharedPreferences.getString(USER_ID_OFFICER, null)
        set(lastVal) {
            sharedPreferences.edit().putString(USER_ID_OFFICER, lastVal).apply()
        }

    /**
     * Saved as a String and parsed with toInt. Example: a stored "4" gives 4 columns, while a
     * stored "0" or a missing key gives getSpanCount(context).
     */
    var productPadColumnNum: Int
        get() {
            val columnNum = sharedPreferences.getString(
                    PRODUCT_PAD_COLUMN_NUM, null
            )?.toInt() ?: 0
            // 0 means no column count was chosen, so it follows the screen
            return if (columnNum == 0) getSpanCount(context) else columnNum
        }
        set(lastVal) {
            sharedPreferences.edit().putString(PRODUCT_PAD_COLUMN_NUM, "$lastVal").apply()
        }

    /**
     * Also stored as text. A missing key reads as 1.
     */
    var fontSizePrinting: Int
        get() = sharedPreferences.getString(FONT_SIZE_PRINTING, null)?.toInt() ?: 1
        set(lastVal) {
            sharedPreferences.edit().putString(FONT_SIZE_PRINTING, "$lastVal").apply()
        }

    /**
     * An in-memory field starting true. It is not saved and is not consulted by the ad checks in
     * this class.
     */
    var showAds = true

    var promptPayWalletId: String
        get() = sharedPreferences.getString(PP_WALLET_ID, "") ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(PP_WALLET_ID, lastVal).apply()
        }

    var promptPayCompanyData: String
        get() = sharedPreferences.getString(PP_COMPANY_DATA, "") ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(PP_COMPANY_DATA, lastVal).apply()
        }

    var promptPayWalletTypeCode: String
        get() = sharedPreferences.getString(PP_WALLET_TYPE_CODE, "") ?: ""
        set(lastVal) {
            sharedPreferences.edit().putString(PP_WALLET_TYPE_CODE, lastVal).apply()
        }

    /**
     * Null means no current bill id has been stored. Setting null writes a null string under the
     * key.
     */
    var billIdCurrent: String?
        get() = sharedPreferences.getString(BILL_ID_CURRENT, null)
        set(lastVal) {
            sharedPreferences.edit().putString(BILL_ID_CURRENT, lastVal).apply()
        }

    /**
     * Falls back to RE when nothing is stored, the same fallback syncBranch uses.
     */
    var billNoPrefix: String
        get() = sharedPreferences.getString(BILL_NO_PREFIX, null) ?: "RE"
        set(lastVal) {
            sharedPreferences.edit().putString(BILL_NO_PREFIX, lastVal).apply()
        }

    /**
     * An in-memory field, so it resets to true with each instance. LUGENT_PAY_ENABLE is not read
     * or written anywhere in this class.
     */
    var lugentPayEnable: Boolean = true

    /**
     * The stored choice counts only while qrCodePayOn is true, meaning the device time zone id is
     * Asia/Bangkok. Otherwise this always returns cash, though the setter still saves the choice.
     * An unknown stored name also gives cash.
     */
    var paymentMethod: PaymentMethod
        get() = if (qrCodePayOn) try {
            PaymentMethod.valueOf(
                    sharedPreferences.getString(PAYMENT_METHOD, null) ?: PaymentMethod.cash.name
            )
        } catch (e: Exception) {
            PaymentMethod.cash
        } else PaymentMethod.cash
        set(lastVal) =
            sharedPreferences.edit().putString(PAYMENT_METHOD, lastVal.name).apply()

    /**
     * Read-only here. It reads true until something else writes the key.
     */
    val paySoundOn: Boolean
        get() = sharedPreferences.getBoolean(PAY_SOUND_ON, true)

    /**
     * A missing key gives owner_on_use. A stored name is parsed with valueOf and no catch.
     */
    var posDeviceState: PosDeviceState
        get() {
            val state = sharedPreferences.getString(POS_DEVICE_STATE, null)
            // Unlike the other enum getters, an unrecognised stored name throws here instead of
            // falling back.
            return if (state != null) PosDeviceState.valueOf(state) else PosDeviceState.owner_on_use
        }
        set(lastVal) {
            sharedPreferences.edit().putString(POS_DEVICE_STATE, lastVal.name).apply()
        }

    /**
     * Stored as free text, not an enum. A missing key reads as "scanner".
     */
    var barcodeScannerMethod: String
        get() = sharedPreferences.getString(BARCODE_SCANNER_METHOD, null) ?: "scanner"
        set(lastVal) {
            sharedPreferences.edit().putString(BARCODE_SCANNER_METHOD, lastVal).apply()
        }

    // qr code
    val qrCodePayOn: Boolean
        get() = TimeZone.getDefault().id == "Asia/Bangkok"
}
