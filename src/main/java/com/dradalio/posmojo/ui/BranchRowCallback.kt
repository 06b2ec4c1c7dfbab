/*
 * Applies a branch row to the checkout activity: it sets the activity's QR pay type, then for
 * prompt_pay or lugent_pay creates a new config service, fetches that type's config by the app's
 * branch id, and lets a paired callback store the result; any other type fetches nothing.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.LugentPayConfigService
import com.dradalio.posmojo.firebase.PromptPayConfigService
import com.dradalio.posmojo.firebase.pojo.Branch
import com.dradalio.posmojo.firebase.pojo.BranchRow
import com.dradalio.posmojo.statics.QrPayType

internal class BranchRowCallback(
        val activity: CheckoutActivity) : Function1<BranchRow, Unit> {

    override fun invoke(it: BranchRow) {
        // A missing branch value falls back to Branch.defaultQrPayType; this is set first because
        // the when below reads the activity field.
        activity.defaultQrPayType = it.data.default_qr_pay_type ?: Branch.defaultQrPayType

        when(activity.defaultQrPayType) {
            QrPayType.prompt_pay -> {
                activity.mPromptPayConfigService = PromptPayConfigService()
                activity.mPromptPayConfigService.getById(activity.appSetting.branchId, PromptPayConfigCallback(this))
            }
            QrPayType.lugent_pay -> {
                activity.mLugentPayConfigService = LugentPayConfigService()
                activity.mLugentPayConfigService.getById(activity.appSetting.branchId) { LugentPayConfigCallback(this)(it!!) }
            }
        }
    }

}
