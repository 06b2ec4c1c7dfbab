/*
 * Gives access to one branch's shift sales: the init block builds a ShiftSalesRepository for
 * branchId, and each method passes its arguments and callback straight to the repository method of
 * the same name.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.ShiftSales
import com.dradalio.posmojo.firebase.pojo.ShiftSalesRow

class ShiftSalesService(val branchId: String) {

    /**
     * This is public and mutable, so it can be replaced after construction. The delegating methods
     * read it at call time.
     */
    var repo: ShiftSalesRepository
    init {
        repo = ShiftSalesRepository(branchId)
    }

    fun save(shiftSalesRow: ShiftSalesRow, function: (shiftSalesRow: ShiftSalesRow) -> Unit) {
        repo.save(shiftSalesRow, function)
    }

    fun findAll(function: (arr: ArrayList<ShiftSalesRow>) -> Unit) {
        repo.findAll(function)
    }

    fun delete(id: String, function: () -> Unit) {
        repo.delete(id, function)
    }

    fun findByUserId(uid: String, function: (shift: ShiftSalesRow?) -> Unit) {
        repo.findByUserId(uid, function)
    }

    fun addAct(id: String, shiftAct: ShiftSales.ShiftAct, function: () -> Unit) {
        repo.addAct(id, shiftAct, function)
    }

    fun deleteShiftAct(id: String, shiftAct: ShiftSales.ShiftAct, function: () -> Unit) {
        repo.deleteShiftAct(id, shiftAct, function)
    }


    fun clearAll(function: () -> Unit) {
    }


}
