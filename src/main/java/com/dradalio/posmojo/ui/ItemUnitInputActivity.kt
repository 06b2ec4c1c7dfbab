/*
 * Edits the name of one item unit passed in as the "object_row" extra and saves it through
 * ItemUnitService. initApp loads the row, records its hash and fills the form, and ads are set up
 * once the login state is reported. save runs formValidate, which checks for an empty name and
 * then a duplicate name through the service. It writes to the service only when the row's hash has
 * changed. The activity always closes with RESULT_OK and a "save_change" flag telling the caller
 * whether a write happened.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.os.Bundle
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.libs.ads.BannerAds
import com.dradalio.libs.ads.InterstitialAds
import com.dradalio.libs.ads.RewardedAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ItemUnitService
import com.dradalio.posmojo.firebase.pojo.ItemUnitRow
import kotlinx.android.synthetic.main.activity_item_unit_input.*

class ItemUnitInputActivity : BaseChildAuthActivity(), ActivityInterface.InputActivityInterface {
    private lateinit var mInterstitialAds: InterstitialAds
    private lateinit var mRewardedAds: RewardedAds
    private lateinit var mBannerAds: BannerAds
    private lateinit var row: ItemUnitRow
    private lateinit var mItemUnitService: ItemUnitService
    // Hash of the row as loaded; isDataChanged treats an equal hash as no change.
    private var rowHash = 0
    // Blocks repeated save taps while validation or saving is running; only a failed validation
    // clears it.
    private var stateSaving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_unit_input)
        initApp()
        setOnLoginStateChanged {
            initAds()
        }

    }

    override fun initApp() {
        // The extra is required; if it is missing, the !! throws and the activity fails to start.
        row = intent.getParcelableExtra("object_row")!!
        mItemUnitService = ItemUnitService(appSetting.businessId)

        // Taken before any edit, so later comparisons show whether formValidate changed the row.
        rowHash = row.hashCode()
        setInputData()

        /*** Button OnClick Event */
        btn_back.setOnClickListener { finish() }
        btn_save.setOnClickListener {
            save()
        }

    }

    private fun initAds() {
        if (!appSetting.isHideAdsBanner(mFirebaseUser.uid)) {
            mBannerAds = BannerAds(this, adView)
            mRewardedAds = RewardedAds(this)
            mInterstitialAds = InterstitialAds(this)
        }
        // The ad fields are lateinit and stay unset when banners are hidden; this check avoids
        // touching them then.
        if (this::mBannerAds.isInitialized) {
            // Opening the banner removes it and hides banners for the rest of the day.
            mBannerAds.setOnAdOpened {
                mBannerAds.removeAds()
                appSetting.hideAdsBannerToday()
            }
            mBannerAds.loadAds()
        }
    }

    override fun save() {
        if (stateSaving) return
        stateSaving = true
        formValidate { valid ->
            if (valid) {
                if (isDataChanged()) {
                    showLoading()
                    // The service is called only when valid and changed; the result flag is true
                    // once its callback returns.
                    mItemUnitService.save(row) {
                        finishWithSaveChange(true)
                    }
                } else {
                    // Valid but unchanged input closes without calling the service.
                    finishWithSaveChange(false)
                }
            } else {
                stateSaving = false
            }
        }
    }

    override fun delete() {}

    override fun isDataChanged(): Boolean {
        return rowHash != row.hashCode()
    }

    override fun finishWithSaveChange(saveChange: Boolean) {
        // Reuses the launching intent, so the caller gets its original extras plus "save_change".
        intent.putExtra("save_change", saveChange)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun setInputData() {
        v_name.setText(row.data.name)
    }

    override fun formValidate(function: (Boolean) -> Unit) {
        var bValid = true
        // The trimmed name is written into the row and back into the field before any check, so it
        // counts toward isDataChanged.
        row.data.name = v_name.text.toString().trim()
        v_name.setText(row.data.name)
        if (row.data.name == "") {
            v_name.error = getString(R.string.cannot_be_empty)
            bValid = false
        } else {
            v_name.error = null
        }
        // An empty name fails at once without asking the service; otherwise the callback waits for
        // the duplicate check.
        if (!bValid) {
            function(bValid)
        } else {
            mItemUnitService.checkDuplicate(row) { isDuplicate ->
                if (isDuplicate) {
                    // A duplicate name puts an error on the field and reports the form as invalid.
                    v_name.error = "ซ้ำ"
                    bValid = false
                } else {
                    v_name.error = null
                }
                function(bValid)
            }
        }
    }
}
