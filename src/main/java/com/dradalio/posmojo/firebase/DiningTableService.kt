/*
 * Passes dining-table saves, duplicate checks and listings straight to a repository for one
 * branch, returning each callback result unchanged.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.DiningTableRow

class DiningTableService(businessId: String, branchId: String) {

    private val TAG = "ItemUnitService"
    /**
     * Only branchId reaches the repository, so businessId does not affect which collection is
     * used.
     */
    var repo = DiningTableRepository(branchId)

    fun save(row: DiningTableRow, function: (DiningTableRow) -> Unit) {
        repo.save(row) { function(it) }
    }

    fun checkDuplicate(row: DiningTableRow, function: (Boolean) -> Unit) {
        repo.checkDuplicate(row) { function(it) }
    }

    fun findAll(function: (ArrayList<DiningTableRow>) -> Unit) {
        repo.findAll { function(it) }
    }

}
