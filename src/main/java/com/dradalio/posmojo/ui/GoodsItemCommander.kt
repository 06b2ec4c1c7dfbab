/*
 * Passes updateItem calls from the Commander interface straight through to the parent worker.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.Expense

class GoodsItemCommander(private val parentWorker: DialogExpenseItemContract.ParentWorker) : DialogExpenseItemContract.Commander {
    override fun updateItem(position: Int?, buyExpenseItem: Expense.ExpenseItem) = parentWorker.updateItem(position, buyExpenseItem)
}
