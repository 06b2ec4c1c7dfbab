/*
 * Saves the PromptPay config row returned for the branch onto the activity owning the
 * BranchRowCallback.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.PromptPayConfigRow

internal class PromptPayConfigCallback(
        val branchRowCallback: BranchRowCallback) : Function1<PromptPayConfigRow, Unit> {

    override fun invoke(cf: PromptPayConfigRow) {
        branchRowCallback.activity.mPromptPayConfigRow = cf
    }

}
