/*
 * Declares the actions a pay window asks its parent for: share, copy, print, submit or cancel.
 */
package com.dradalio.posmojo.ui

interface CheckOutPayContract {

    interface ParentWorker {
        fun actionShare()
        fun actionCopyText()
        fun actionPrintReceipt()
        fun actionPrintOrderPaper()
        fun submitPay()
        fun cancelPayWindow()
    }


}
