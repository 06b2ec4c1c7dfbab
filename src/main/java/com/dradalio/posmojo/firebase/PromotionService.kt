/*
 * Promotion operations for one business branch. Every call goes to a PromotionRepository, which is
 * built from the branch id alone. The business id is passed along only where stored images are
 * involved, in delete and clearAll. Each result comes back through a callback.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.PromotionRow

class PromotionService(val businessId: String, val branchId: String) {

    var repo: PromotionRepository = PromotionRepository(branchId)

    fun save(promotionRow: PromotionRow, function: (PromotionRow) -> Unit) {
        repo.save(promotionRow) {
            function(it)
        }
    }

    fun checkDuplicateName(promotionRow: PromotionRow, function: (Boolean) -> Unit) {
        repo.checkDuplicateName(promotionRow) {
            function(it)
        }
    }

    fun findAllByIds(ids: ArrayList<String>, function: (ArrayList<PromotionRow>) -> Unit) {
        repo.findAllByIds(ids, function)
    }

    fun findAll(function: (ArrayList<PromotionRow>) -> Unit) {
        repo.findAll {
            function(it)
        }
    }

    fun findAllLimit(limit: Int, function: (ArrayList<PromotionRow>) -> Unit) {
        repo.findAllLimit(limit) {
            function(it)
        }
    }

    fun findAllForNowOnActive(function: (ArrayList<PromotionRow>) -> Unit) {
        repo.findAllForNowOnActive(function)
    }

    fun findAllForNowOnNoActive(function: (ArrayList<PromotionRow>) -> Unit) {
        repo.findAllForNowOnNoActive(function)
    }

    /**
     * The image is removed first, and the document is deleted only from that step's callback. If
     * deleteImage never calls back, the document remains.
     */
    fun delete(row: PromotionRow, function: () -> Unit) {
        repo.deleteImage(businessId, branchId, row) {
            repo.delete(row, function)
        }
    }

    fun clearAll(function: () -> Unit) {
        repo.clearAll(businessId, branchId, function)
    }
}
