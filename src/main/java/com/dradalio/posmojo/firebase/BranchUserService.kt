/*
 * Passes officer lookups and deletions for one branch straight through to a BranchUserRepository
 * built from branchId.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.BranchUserRow

class BranchUserService(branchId: String) {
    private val tag = "BranchUserService"
    var repo = BranchUserRepository(branchId)

    fun findAllOfficer(function: (ArrayList<BranchUserRow>) -> Unit) {

        repo.findAllOfficer(function)

    }

    fun delete(userId: String, function: () -> Unit) {

        repo.delete(userId, function)

    }

}
