/*
 * Wraps PromptPayConfigRepository: getById passes a branch id to getByIdOrAdd, and save stores a
 * row, each handing the result to the caller's callback.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.PromptPayConfigRow

class PromptPayConfigService {
    private val TAG= "QrPayConfigService"

    var repo = PromptPayConfigRepository()

    fun getById(branchId: String, function: (PromptPayConfigRow) -> Unit) {
        repo.getByIdOrAdd(branchId) { payConfig -> function(payConfig) }
    }

    fun save(promptPayConfigRow: PromptPayConfigRow, function: () -> Unit) {
        repo.save(promptPayConfigRow) { function() }
    }
}
