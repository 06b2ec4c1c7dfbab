package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Intent
import com.dradalio.posmojo.statics.RequestCode

class DialogInputBillCommander(val parent: DialogInputBillContract.ParentWorker) : DialogInputBillContract.Commander {
    /**
     * Returns true only for request GENERAL_SCANNER_ACTIVITY with RESULT_OK, even when no "code" extra is present. Any
     * other result returns false, so the caller can handle it elsewhere.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, mDialogInputBill: DialogInputBill): Boolean {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCode.GENERAL_SCANNER_ACTIVITY -> {
                    data?.getStringExtra("code")?.let {
                        mDialogInputBill.onQrCodeScanned(it)
                    }
                    return true
                }
            }
        }
        return false
    }

    override fun scanQrCodeCustomer() {
        // Throws ClassCastException unless the parent worker is an Activity.
        val activity = parent as Activity
        // This request code must match the GENERAL_SCANNER_ACTIVITY checked in onActivityResult.
        activity.startActivityForResult(
                Intent(activity, GeneralScannerActivity::class.java).putExtra("activity_title", "Scan For Add Customer"),
                RequestCode.GENERAL_SCANNER_ACTIVITY)
    }
}
