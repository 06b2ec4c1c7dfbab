/*
 * Handles the undo result: on success it refreshes the screen and vibrates briefly, otherwise it
 * shows a centred toast and vibrates long.
 */
package com.dradalio.posmojo.ui

import android.view.Gravity
import com.dradalio.base.doVibrateLong
import com.dradalio.base.doVibrateShort
import com.dradalio.base.toast
import com.dradalio.posmojo.R

internal class MainActivityLoadCashierUndo(val outer: MainActivityLoadCashierClick) : (Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean) {
        // Loading is hidden first so the indicator clears on either outcome.
        outer.activity.hideLoading()
        if (isSuccess) {
            outer.activity.updateUi()
            outer.activity.doVibrateShort()
        } else {
            outer.activity.toast(outer.activity.getString(R.string.can_not_undo_anymore), Gravity.CENTER)
            outer.activity.doVibrateLong()
        }
    }
}
