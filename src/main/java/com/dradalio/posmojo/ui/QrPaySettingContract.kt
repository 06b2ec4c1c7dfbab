/*
 * Declares the callbacks settings fragments use to close their host screen or pass a LugentPay row
 * up.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.LugentPayConfigRow

interface QrPaySettingContract {
    interface Commander {
        fun finish()
        fun saveLugentPay(lugentPayConfigRow: LugentPayConfigRow)
    }

    interface ParentWorker {
        fun saveLugentPay(lugentPayConfigRow: LugentPayConfigRow)
    }
}
