/*
 * Delegates saving and listing of point-redeem rows to a repository bound to one branch.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.PointRedeemRow

class PointRedeemService(val branchId: String) {

    /**
     * Can be replaced, for example with a subclass of the open repository.
     */
    var repo: PointRedeemRepository = PointRedeemRepository(branchId)

    fun save(rewardRow: PointRedeemRow, function: (PointRedeemRow) -> Unit) {
        repo.save(rewardRow) { function(it) }
    }

    fun findAll(function: (ArrayList<PointRedeemRow>) -> Unit) {
        repo.findAll(function)
    }

}
