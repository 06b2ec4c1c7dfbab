/*
 * Declares the host side of an expense-item dialog: Commander takes an edited item and its
 * position, and ParentWorker also opens and initialises the dialog.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.Expense

interface DialogExpenseItemContract {

    interface Commander {
        fun updateItem(position: Int?, buyExpenseItem: Expense.ExpenseItem)
    }

    interface ParentWorker {
        fun openDialogGoodsItem(position: Int?, item: Expense.ExpenseItem)
        fun updateItem(position: Int?, buyExpenseItem: Expense.ExpenseItem)
        fun initDialogGoodsItem()
    }
}
