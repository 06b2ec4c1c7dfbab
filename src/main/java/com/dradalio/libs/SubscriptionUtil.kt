/*
 * Wraps an anjlab BillingProcessor to query and buy Google Play subscriptions for one Activity.
 * initialize must run first, because bp is lateinit and every other method reads it. A purchase
 * starts in subscribe, which stores the caller's callback. The Activity result must then be passed
 * through handleActivityResult so the processor can report the purchase to the handler, which
 * hands the details to that stored callback. Only the latest callback is kept.
 */
package com.dradalio.libs

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails

class SubscriptionUtil(val activity: Activity) {

    val TAG = "SubscriptUtil"

    lateinit var bp: BillingProcessor

    private var onProductPurchased: (TransactionDetails) -> Unit = {}

    fun initialize(onBillingInitialized: () -> Unit) {

        val base64ApplicationKey =
            "YOUR_LICENSE_KEY"

        bp = BillingProcessor(
            activity, base64ApplicationKey,
            object : BillingProcessor.IBillingHandler {
                override fun onBillingInitialized() {

                    Log.d(TAG, "debug onBillingInitialized")

                    /*
                     * Called when BillingProcessor was initialized and it's ready to purchase
                     */

                    bp.loadOwnedPurchasesFromGoogle()

                    onBillingInitialized.invoke()
                }

                override fun onPurchaseHistoryRestored() {

                    Log.d(TAG, "debug onPurchaseHistoryRestored")
                }

                override fun onProductPurchased(productId: String, details: TransactionDetails?) {

                    Log.d(TAG, "debug onProductPurchased $productId : $details")

                    // A purchase report without transaction details is logged but not passed to
                    // the callback.
                    details?.let { onProductPurchased.invoke(it) }
                }

                override fun onBillingError(errorCode: Int, error: Throwable?) {

                    // Errors are only logged; neither errorCode nor the error reaches the caller.
                    Log.d(TAG, "debug onBillingError")
                }
            })
    }


    fun getSkuDetails(productId: String): SkuDetails? {
        return bp.getSubscriptionListingDetails(productId)
    }


    fun getTransactionDetails(productId: String): TransactionDetails? {
        return bp.getSubscriptionTransactionDetails(productId)
    }


    fun isSubscribed(productId: String): Boolean {
        return bp.isSubscribed(productId)
    }

    fun getListOwnedSubscriptions(function: (ArrayList<String>) -> Unit) {
        // The callback always runs: a null listing becomes an empty list, and a non-null one is
        // cast to ArrayList.
        bp.listOwnedSubscriptions()?.let { function.invoke(it as ArrayList<String>) } ?: run { function.invoke(ArrayList()) }
    }

    fun subscribe(productId: String, onProductPurchased: (TransactionDetails) -> Unit) {
        bp.subscribe(activity, productId)

        this.onProductPurchased = onProductPurchased
    }


    /**
     * Returns true when the processor recognised and handled this result as its own purchase flow.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return bp.handleActivityResult(requestCode, resultCode, data)
    }
}
