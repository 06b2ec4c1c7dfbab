/*
 * Shows the loading indicator and starts a bill undo, whose result MainActivityLoadCashierUndo
 * handles.
 */
package com.dradalio.posmojo.ui

import android.view.View

internal class MainActivityLoadCashierClick(val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.showLoading()
        activity.mBillManager.undo(MainActivityLoadCashierUndo(this))
    }
}
