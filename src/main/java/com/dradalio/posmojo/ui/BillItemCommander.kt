/*
 * Passes bill item delete requests straight through to the parent worker given at construction,
 * adding no logic of its own.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.BillItemRow

class BillItemCommander(private val parentWorker: BillItemModifyContract.ParentWorker) :
    BillItemModifyContract.Commander {

    override fun deleteBillItem(billItemRow: BillItemRow) {
        parentWorker.deleteBillItem(billItemRow)
    }
}
