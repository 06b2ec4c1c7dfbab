/*
 * Shows the "sub200" subscription and lets the signed-in user buy it through SubscriptionUtil,
 * which wraps the anjlab in-app billing library. Setup waits for the login state callback and then
 * initializes billing. Once billing is ready, the screen either shows an existing transaction and
 * copies its purchase data onto the owner's user record, or shows a buy button priced from the SKU
 * details. Purchase results come back through onActivityResult, which hands them to
 * SubscriptionUtil first and then saves the new purchase data to the user record.
 */
package com.dradalio.posmojo.ui

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.anjlab.android.iab.v3.PurchaseData
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.toHumanDateTime
import com.dradalio.base.toYearMonthDayInt
import com.dradalio.libs.SubscriptionUtil
import com.dradalio.posmojo.R

class SubscriptionActivity : BaseChildAuthActivity() {


    /**
     * Created in initApp and used again in onActivityResult, so it must be initialized before a
     * billing result arrives.
     */
    private lateinit var subscriptionUtil: SubscriptionUtil

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        title = "Pro Version"
        // initApp is deferred until the base class reports a login state, because
        // updateSubscriptionData needs mUserService and appSetting.userIdOwner.
        setOnLoginStateChanged {
            initApp()
        }
    }

    override fun initApp() {
        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finish()
        }

        subscriptionUtil = SubscriptionUtil(this)
        // Code in this callback runs only after billing is ready, while the reason text below is
        // set straight away.
        subscriptionUtil.initialize {
            val sku = subscriptionUtil.getSkuDetails("sub200")
            val purchaseTranx = subscriptionUtil.getTransactionDetails("sub200")

            // A non-null transaction means "sub200" is already owned, so the buy button is hidden
            // and the user record is refreshed with the purchase data each time the screen opens.
            if (purchaseTranx != null) {
                showTransactionDetails(purchaseTranx)
                updateSubscriptionData(purchaseTranx.purchaseInfo.purchaseData)
            } else {
                val btnSub200 = findViewById<Button>(R.id.btn_sub200)
                if (btnSub200 != null) {
                    // The label combines a fixed prefix with the SKU's price text.
                    btnSub200.text = "ชำระ ${sku?.priceText}"
                    btnSub200.visibility = View.VISIBLE
                    btnSub200.setOnClickListener {
                        // This callback only updates the view; the user record is written from
                        // onActivityResult.
                        subscriptionUtil.subscribe("sub200") { transactionDetails ->
                            showTransactionDetails(transactionDetails)
                        }
                    }
                }
            }

            setupView(sku)
        }
        findViewById<TextView>(R.id.v_reason).text = Html.fromHtml(getString(R.string.subscription_reason), Html.FROM_HTML_MODE_COMPACT)
    }

    fun updateSubscriptionData(purchaseData: PurchaseData) {
        // Requires appSetting.userIdOwner to be set, since !! throws otherwise; a null user row is
        // skipped, and for a found row the subscriptionData is replaced and saved.
        mUserService.getUser(appSetting.userIdOwner!!) { userRow ->
            userRow?.let {
                it.data.subscriptionData = purchaseData
                mUserService.save(userRow) { }
            }
        }
    }

    fun showTransactionDetails(transactionDetails: TransactionDetails) {
        // Swaps the buy button and warning for the purchase start time, formatted with
        // toHumanDateTime.
        findViewById<Button>(R.id.btn_sub200).visibility = View.GONE
        findViewById<TextView>(R.id.v_purchase_time).visibility = View.VISIBLE
        findViewById<TextView>(R.id.v_purchase_time).text = "เริ่มต้นใช้งานเมื่อ : ${transactionDetails.purchaseInfo.purchaseData.purchaseTime.toHumanDateTime()}"

        findViewById<TextView>(R.id.v_warning).visibility = View.GONE
    }

    fun setupView(sku: SkuDetails?) {
        // When sku is null, both texts are set to null and show empty.
        findViewById<TextView>(R.id.v_title).text = sku?.title
        findViewById<TextView>(R.id.v_desc).text = sku?.description


        findViewById<Button>(R.id.btn_check).setOnClickListener {

            // Reads directly from the underlying billing processor and only logs the results, so
            // nothing on screen changes.
            val bp = subscriptionUtil.bp

            val subs = bp.listOwnedSubscriptions()
            Log.d(getTag(), "debug listOwnedSubscriptions ${subs.toString()}")

            val subTransInfo = bp.getSubscriptionTransactionDetails("sub200")
            if (subTransInfo != null) {
                Log.d(getTag(), "debug getSubscriptionTransactionDetails ${subTransInfo.toString()}")
                Log.d(getTag(), "debug getSubscriptionTransactionDetails ${subTransInfo.purchaseInfo.purchaseData.purchaseTime.toYearMonthDayInt()}")
                Log.d(getTag(), "debug getSubscriptionTransactionDetails ${subTransInfo.purchaseInfo.responseData}")
                Log.d(getTag(), "debug getSubscriptionTransactionDetails ${subTransInfo.purchaseInfo.purchaseData.purchaseState.name}")
            }

        }

        findViewById<TextView>(R.id.v_warning).text = Html.fromHtml(getString(R.string.subscription_warning), Html.FROM_HTML_MODE_COMPACT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // handleActivityResult returns true when the result belongs to billing; any other result
        // goes to the base class.
        if (subscriptionUtil.handleActivityResult(requestCode, resultCode, data)) {
            // A billing result with no intent is dropped without touching the user record.
            if (data == null)
                return

            // Rereads the stored transaction after the purchase flow, and when one is present, its
            // purchase data is written to the owner's user record.
            val sku = subscriptionUtil.getTransactionDetails("sub200")
            if (sku != null)
                updateSubscriptionData(sku.purchaseInfo.purchaseData)
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }
}
