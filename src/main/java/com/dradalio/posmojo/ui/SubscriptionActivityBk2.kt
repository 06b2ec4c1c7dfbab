/*
 * Shows a subscription screen for the product ID "sub200" using the anjlab in-app billing
 * library's BillingProcessor. onCreate inflates the layout and calls initApp, which builds the
 * processor with a callback handler and initializes it. The screen's buttons get their listeners
 * only inside onBillingInitialized, so they do nothing until billing is ready. A purchase started
 * by sub200 returns through onActivityResult, which must pass the result to the processor. check
 * only logs listing, ownership and transaction data, and onDestroy releases the processor.
 */
package com.dradalio.posmojo.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.toYearMonthDayInt
import com.dradalio.posmojo.R
import android.widget.Button

class SubscriptionActivityBk2 : BaseChildAuthActivity() {
    private var bp: BillingProcessor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        setTitle("Pro Version")
        initApp()

        setOnLoginStateChanged { state ->

        }
    }

    override fun initApp() {
        // The availability check only logs, and initialization goes ahead either way.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            Log.d(getTag(), "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16")
        }


        bp = BillingProcessor(this, "YOUR_PLAY_LICENSE_KEY",
                object : BillingProcessor.IBillingHandler {
                    override fun onBillingInitialized() {
                        /*
         * Called when BillingProcessor was initialized and it's ready to purchase
         */

                        Log.d(getTag(), "debug onBillingInitialized")

                        // Listeners are attached here rather than in onCreate, so taps before
                        // initialization completes have no effect.
                        findViewById<Button>(R.id.btn_back).setOnClickListener {
                            finish()
                        }

                        findViewById<Button>(R.id.btn_sub200).setOnClickListener {
                            sub200()
                        }

                        findViewById<Button>(R.id.btn_check).setOnClickListener {
                            check()
                        }
                    }

                    // This handler and the other callbacks only log, so this class keeps no
                    // purchase state of its own.
                    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
                        /*
         * Called when requested PRODUCT ID was successfully purchased
         */
                        Log.d(getTag(), "debug onProductPurchased ${productId}" + " : " + details)
                    }

                    override fun onBillingError(errorCode: Int, error: Throwable?) {
                        /*
         * Called when some error occurred
         */
                        Log.d(getTag(), "debug onBillingError")
                    }

                    override fun onPurchaseHistoryRestored() {
                        /*
         * Called when purchase history was restored
         */
                        Log.d(getTag(), "debug onPurchaseHistoryRestored")
                    }
                })
        // Once initialize() finishes, the library calls onBillingInitialized on the handler above.
        bp?.initialize()
    }

    fun sub200() {
        // subscribe opens the Play purchase flow, and its result comes back through
        // onActivityResult.
        bp?.subscribe(this, "sub200")
    }

    fun check() {
        // The safe call skips all listing logs when the processor or the listing details are null.
        bp?.getSubscriptionListingDetails("sub200")?.also { subTransDetails ->

            Log.d(getTag(), "debug getSubscriptionTransactionDetails ${subTransDetails.toString()}")
            Log.d(getTag(), "debug title ${subTransDetails.title}")
            Log.d(getTag(), "debug introductoryPriceText ${subTransDetails.introductoryPriceText}")
            Log.d(getTag(), "debug priceText ${subTransDetails.priceText}")
            Log.d(getTag(), "debug currency ${subTransDetails.currency}")
            Log.d(getTag(), "debug description ${subTransDetails.description}")
            Log.d(getTag(), "debug isSubscription ${subTransDetails.isSubscription}")
            Log.d(getTag(), "debug subscriptionPeriod ${subTransDetails.subscriptionPeriod}")


        }

        bp?.also { bp ->


            bp.listOwnedSubscriptions().also {
                Log.d(getTag(), "debug listOwnedSubscriptions ${it.toString()}")
            }

            // Subscription transaction details are looked up by the same "sub200" ID that was
            // bought through subscribe.
            bp.getSubscriptionTransactionDetails("sub200").also { tDetails ->
                Log.d(getTag(), "debug getSubscriptionTransactionDetails ${tDetails}")
                Log.d(getTag(), "debug getSubscriptionTransactionDetails ${tDetails!!.purchaseInfo.purchaseData.purchaseTime.toYearMonthDayInt()}")
                Log.d(getTag(), "debug getSubscriptionTransactionDetails ${tDetails.purchaseInfo.responseData}")
            }

            bp.listOwnedProducts().also {
                Log.d(getTag(), "debug listOwnedProducts ${it.toString()}")
            }

            // The same ID is also queried as a one-time product, separately from the subscription
            // lookup above.
            bp.getPurchaseTransactionDetails("sub200").also {
                Log.d(getTag(), "debug getPurchaseTransactionDetails ${it}")
            }

            bp.isSubscriptionUpdateSupported.also {
                Log.d(getTag(), "debug isSubscriptionUpdateSupported ${it.toString()}")
            }

        }

    }

    override fun onDestroy() {
        // Releasing unbinds the processor from the billing service before the activity goes away.
        bp?.also { if (it != null) it.release() }

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(getTag(), "onActivityResult")
        // handleActivityResult returns true when the result belongs to the billing flow; any other
        // result falls through to the base class.
        if (!bp!!.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
