/*
 * A bill-input dialog's commander routes activity results to the dialog and starts customer QR
 * scans; ParentWorker declares no members.
 */
package com.dradalio.posmojo.ui

import android.content.Intent

interface DialogInputBillContract {

    interface ParentWorker {

    }

    interface Commander {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, mDialogInputBill: DialogInputBill): Boolean

        fun scanQrCodeCustomer()
    }
}
