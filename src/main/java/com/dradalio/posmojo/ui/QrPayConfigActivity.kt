/*
 * Lets a user pick and configure the branch's QR payment method, PromptPay or LugentPay. On start
 * it loads the branch record, sets the switch from its default_qr_pay_type and shows the matching
 * config fragment. Flipping the switch saves the new default type to the branch and swaps in the
 * other fragment. Each fragment gets its config row from its own service and a
 * QrPaySettingCommander over this activity, which calls back into saveLugentPay. Banner ads are
 * set up only after the login state changes.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch

import cn.pedant.SweetAlert.SweetAlertDialog

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.libs.ads.BannerAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BranchService
import com.dradalio.posmojo.firebase.LugentPayConfigService
import com.dradalio.posmojo.firebase.PromptPayConfigService
import com.dradalio.posmojo.firebase.pojo.LugentPayConfigRow
import com.dradalio.posmojo.statics.QrPayType

class QrPayConfigActivity : BaseChildAuthActivity(), QrPaySettingContract.ParentWorker {

    private lateinit var mPromptPayConfigService: PromptPayConfigService
    private lateinit var mLugentPayConfigService: LugentPayConfigService
    lateinit var mQrPayConfigPromptPayFragment: QrPayConfigPromptPayFragment
    lateinit var mQrPayConfigLugentPayFragment: QrPayConfigLugentPayFragment
    lateinit var mBranchService: BranchService
    private lateinit var mBannerAds: BannerAds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_pay_config)

        initApp()
        setOnLoginStateChanged { initAds() }
    }

    override fun initApp() {
        title = getString(R.string.qr_code_pay_setting)
        mPromptPayConfigService = PromptPayConfigService()
        mLugentPayConfigService = LugentPayConfigService()
        mBranchService = BranchService()

        showLoading()

        // The listener is attached before isChecked is set, so setting isChecked can itself call
        // onPaymentSwitch when it changes the switch's state. A null default_qr_pay_type leaves
        // the switch off and shows the PromptPay fragment.
        mBranchService.getById(appSetting.branchId, function = {
            findViewById<Switch>(R.id.v_default_qr_pay).setOnCheckedChangeListener { switch, isChecked ->
                onPaymentSwitch(isChecked)
            }
            findViewById<Switch>(R.id.v_default_qr_pay).isChecked = it.data.default_qr_pay_type == QrPayType.lugent_pay

            replacePayFragment(it.data.default_qr_pay_type ?: QrPayType.prompt_pay)
            hideLoading()
        })

        // The LugentPay switch row is shown only when lugentPayEnable is set; otherwise PromptPay
        // is the only reachable option.
        if (appSetting.lugentPayEnable)
            findViewById<LinearLayout>(R.id.v_lugent_switch_wrapper).visibility = View.VISIBLE
        else
            findViewById<LinearLayout>(R.id.v_lugent_switch_wrapper).visibility = View.GONE
    }

    private fun initAds() {
        val appSetting = appSetting

        // The banner is created only when ads are not hidden for this user's uid, so mBannerAds
        // can stay uninitialized. The isInitialized check below guards that case.
        if (!appSetting.isHideAdsBanner(mFirebaseUser.uid))
            mBannerAds = BannerAds(this, findViewById(R.id.adView))
        if (this::mBannerAds.isInitialized) {
            mBannerAds.apply {
                // Opening an ad removes the banner and hides it for the rest of the day.
                setOnAdOpened { mBannerAds.removeAds(); appSetting.hideAdsBannerToday() }
                loadAds()
            }
        }
    }

    internal fun replacePayFragment(defaultQrPay: QrPayType) {
        when (defaultQrPay) {
            QrPayType.prompt_pay -> {
                replacePromptPayFragment()
            }
            QrPayType.lugent_pay -> {
                replaceLugentPayFragment()
            }
        }
    }

    /**
     * Each toggle writes the chosen default type to the branch first and then loads and shows that
     * type's fragment. On: LugentPay. Off: PromptPay.
     */
    internal fun onPaymentSwitch(isOn: Boolean) {

        if (isOn) {
            mBranchService.updateDefaultQrPayType(appSetting.branchId, QrPayType.lugent_pay)
            replacePayFragment(QrPayType.lugent_pay)
        } else {
            mBranchService.updateDefaultQrPayType(appSetting.branchId, QrPayType.prompt_pay)
            replacePayFragment(QrPayType.prompt_pay)
        }
    }

    private fun replacePromptPayFragment() {
        // The callback builds the fragment from the fetched row and the branch id, then replaces
        // whatever sits in R.id.container. It also ends the loading state that initApp started.
        mPromptPayConfigService.getById(appSetting.branchId, function = {
            mQrPayConfigPromptPayFragment = QrPayConfigPromptPayFragment.newInstance(
                QrPaySettingCommander(this),
                it,
                appSetting.branchId
            )
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, mQrPayConfigPromptPayFragment)
                .commit()
            hideLoading()
        })
    }

    private fun replaceLugentPayFragment() {
        showLoading()
        // The fetched row is asserted non-null with !!, so a null result throws instead of showing
        // the fragment.
        mLugentPayConfigService.getById(appSetting.branchId, function = {
            hideLoading()
            mQrPayConfigLugentPayFragment = QrPayConfigLugentPayFragment.newInstance(
                QrPaySettingCommander(this),
                it!!
            )
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, mQrPayConfigLugentPayFragment)
                .commit()

        })
    }

    /*
    * implements function
    * */
    override fun saveLugentPay(lugentPayConfigRow: LugentPayConfigRow) {
        mLugentPayConfigService = LugentPayConfigService()
        // The save runs through a newly created service, and its success flag and message are
        // shown by alertSaveResult.
        mLugentPayConfigService.save(this, lugentPayConfigRow, function = { isSuccess, msg ->
            alertSaveResult(isSuccess, msg)
        })
    }

    private fun alertSaveResult(success: Boolean, message: String) {
        val alertType: Int
        var alertMessage: String

        // The success and failure cases each pick their own SweetAlertDialog type code and Thai
        // title. The message from the save is shown as the dialog body.
        if (success) {
            alertType = 2
            alertMessage = "สำเร็จ"
        } else {
            alertType = 3
            alertMessage = "แจ้งเตือน"
        }

        SweetAlertDialog(this@QrPayConfigActivity, alertType)
            .setConfirmText("OK")
            .setTitleText(alertMessage)
            .setContentText(message)
            .setConfirmClickListener {
                it.dismiss()
            }
            .show()
    }

}
