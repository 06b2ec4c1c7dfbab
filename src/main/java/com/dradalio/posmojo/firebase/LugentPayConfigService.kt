/*
 * Validates a config through LugentPayService before storing it, and reads per-branch config
 * through the repository, which creates a default when none exists yet.
 */
package com.dradalio.posmojo.firebase

import android.content.Context
import com.dradalio.libs.lugentpay.LugentPayService
import com.dradalio.posmojo.firebase.pojo.LugentPayConfigRow

class LugentPayConfigService {

    private val tag = "LugentPayConfigService"

    var repo: LugentPayConfigRepository = LugentPayConfigRepository()

    fun getById(branchId: String, function: (LugentPayConfigRow?) -> Unit) {
        repo.getByIdOrAdd(branchId) { function(it) }
    }

    fun save(context: Context, lugentPayConfigRow: LugentPayConfigRow, function: (Boolean, String) -> Unit) {
        val lugentPayService = LugentPayService(context, lugentPayConfigRow.data!!)
        // The row is saved only when validation passes; on failure the validation message goes
        // straight back. If the save itself fails, the callback never runs.
        lugentPayService.validateConfig { resultOk, message ->
            if(resultOk) {
                repo.save(lugentPayConfigRow) { function(resultOk, message) }
            } else {
                function(resultOk, message)
            }
        }

    }

}
