/*
 * Stores a fetched LugentPay config row on the activity reached through the BranchRowCallback that
 * requested it.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.LugentPayConfigRow

internal class LugentPayConfigCallback(
        val branchRowCallback: BranchRowCallback) : Function1<LugentPayConfigRow?, Unit> {

    override fun invoke(cf: LugentPayConfigRow?) {
        branchRowCallback.activity.mLugentPayConfigRow = cf!!
    }

}
