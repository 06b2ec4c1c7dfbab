/*
 * Implements the Commander contract by forwarding finish and saveLugentPay straight to the owning
 * QrPayConfigActivity.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.LugentPayConfigRow

class QrPaySettingCommander(
    private val activity: QrPayConfigActivity
) : QrPaySettingContract.Commander {
    override fun finish() {
        activity.finish()
    }

    override fun saveLugentPay(lugentPayConfigRow: LugentPayConfigRow) {
        activity.saveLugentPay(lugentPayConfigRow)
    }
}
