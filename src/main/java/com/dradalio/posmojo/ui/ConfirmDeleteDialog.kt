/*
 * Shows a warning dialog that asks the user to confirm a delete, and runs the stored function only
 * when the user confirms. setConfirmClickListener swaps that function, and the field is read at
 * click time, so a change made before the click takes effect.
 */
package com.dradalio.posmojo.ui

import android.content.Context
import android.widget.Button
import cn.pedant.SweetAlert.SweetAlertDialog
import com.dradalio.posmojo.R

class ConfirmDeleteDialog(
    val context: Context,
    var function: () -> Unit
    ) {
    fun setConfirmClickListener(fn : () -> Unit){
        this.function = fn
    }

    fun show() {
        val pDialog = SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
            .setTitleText(context.getString(R.string.confirm_delete))
            .setContentText(context.getString(R.string.do_you_want_to_delete_this_data))
            .setConfirmText(context.getString(R.string.yes_delete_it))
            .setCancelText(context.getString(R.string.no))
            .setConfirmClickListener {
                // The dialog is dismissed before the action runs.
                it.dismiss()
                function()
            }
        pDialog.show()
        // The buttons are restyled after show(), once the dialog's layout exists: cancel gets the
        // green background and confirm gets the red one.
        pDialog.findViewById<Button>(R.id.cancel_button)
            .setBackgroundResource(R.drawable.green_button_background)
        pDialog.findViewById<Button>(R.id.confirm_button)
            .setBackgroundResource(R.drawable.red_button_background)
    }
}
