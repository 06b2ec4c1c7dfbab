/*
 * Callback contracts for bill-item edits: a commander requests deletion, and a parent worker
 * replaces or deletes rows.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.BillItemRow

interface BillItemModifyContract {
    interface Commander {
        fun deleteBillItem(billItemRow: BillItemRow)
    }
    interface ParentWorker {
        fun updateNormalBillItem(billItemRowOld: BillItemRow, billItemRowNew: BillItemRow)

        fun deleteBillItem(billItemRow: BillItemRow)
    }
}
