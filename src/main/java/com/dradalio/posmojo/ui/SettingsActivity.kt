/*
 * Hosts a preference screen in a fragment, with a back button and ads. onCreate installs
 * SettingsFragment, built with the activity's appSetting, and wires the back button. Ad setup
 * waits for a login state change because it depends on the user's uid. finish always reports
 * RESULT_OK. The fragment opens PosPrinterActivity from the printer preference and shows the
 * payment-method entry only when QR payment is on. InputFilterMinMax rejects edits that would make
 * the field's text a number outside a range.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.libs.ads.BannerAds
import com.dradalio.libs.ads.InterstitialAds
import com.dradalio.libs.ads.RewardedAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.service.AppSetting

import kotlinx.android.synthetic.main.settings_activity.*
import org.jetbrains.anko.startActivity

class SettingsActivity : BaseChildAuthActivity() {

    /**
     * Both ad holders are assigned only when ads are not hidden, so otherwise they stay null.
     */
    private var mInterstitialAds: InterstitialAds? = null
    private var mRewardedAds: RewardedAds? = null
    /**
     * This stays uninitialized when ads are hidden, and initAds checks for that with
     * isInitialized.
     */
    private lateinit var mBannerAds: BannerAds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)

        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.settings,
                SettingsFragment.getInstance(appSetting)
            )
            .commit()

        initApp()

        // isHideAdsBanner needs mFirebaseUser.uid, so ads wait for the login callback.
        setOnLoginStateChanged { initAds() }


    }

    override fun initApp() {

        btn_back.setOnClickListener {
            finish()
        }

    }

    private fun initAds() {
        if (!appSetting.isHideAdsBanner(mFirebaseUser.uid)) {
            mBannerAds = BannerAds(this, adView)
            mRewardedAds = RewardedAds(this)
            mInterstitialAds = InterstitialAds(this)
        }
        // The banner is only created when ads are not hidden for this user
        if (this::mBannerAds.isInitialized) {
            mBannerAds.setOnAdOpened {
                mBannerAds.removeAds()
                appSetting.hideAdsBannerToday()
            }
            mBannerAds.loadAds()
        }
    }

    /**
     * Every call to finish, including the back button's, returns RESULT_OK to the caller.
     */
    override fun finish() {
        setResult(RESULT_OK)
        super.finish()
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        /**
         * This is set by getInstance and read in onCreatePreferences for qrCodePayOn.
         */
        lateinit var appSetting: AppSetting

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)

            // The safe call does nothing if the key is absent. Returning true marks the click as
            // handled.
            findPreference<Preference>("setting_printer")
                ?.setOnPreferenceClickListener {
                    startPosPrinterActivity()
                    true
                }

            findPreference<Preference>("payment_method")
                ?.isVisible = appSetting.qrCodePayOn
        }

        private fun startPosPrinterActivity() {
            requireActivity().startActivity<PosPrinterActivity>()
        }

        companion object {
            fun getInstance(appSetting: AppSetting): SettingsFragment {
                val f = SettingsFragment()
                f.appSetting = appSetting
                return f
            }
        }

    }

    /**
     * Validates each edit by parsing the text the edit would produce as an Int.
     */
    class InputFilterMinMax : InputFilter {
        private var min: Int = 0
        private var max: Int = 0
        private var default: Int = 0

        constructor(min: Int, max: Int, default:Int) {
            this.min = min
            this.max = max
            this.default = default
        }

        /**
         * Bounds that are not numeric make parseInt throw NumberFormatException here.
         */
        constructor(min: String, max: String) {
            this.min = Integer.parseInt(min)
            this.max = Integer.parseInt(max)
        }

        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            try {
                // The candidate is the existing text with the edited range replaced by source. For
                // example, dest "1" and source "5" appended give 15. Returning null keeps the edit.
                val input = dest.replaceRange(dstart, dend, source.subSequence(start, end))
                    .toString().toInt()
                if (isInRange(min, max, input))
                    return null
            } catch (nfe: NumberFormatException) {
            }

            // Returning "" drops the typed characters. For a pure deletion, source is already
            // empty, so the deletion still happens. With a range of 1..100, typing "0" after "50"
            // gives 500 and is rejected. A lone "-" fails to parse and is also rejected.
            return ""
        }

        private fun isInRange(a: Int, b: Int, c: Int): Boolean {
            // The bounds may come in either order. For example, isInRange(100, 1, 50) checks
            // whether 50 is in 1..100.
            return if (b > a) c in a..b else c in b..a
        }
    }

}
