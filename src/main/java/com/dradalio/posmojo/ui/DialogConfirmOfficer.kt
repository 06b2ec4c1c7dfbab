/*
 * Shows a confirmation dialog with a user's display name and reports OK or Cancel through
 * AfterButtonClick. The dialog and layout are built once, while show() fills in the name and binds
 * new callbacks each time, so one instance can be reused.
 */
package com.dradalio.posmojo.ui

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.TextView

import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.UserRow

class DialogConfirmOfficer(val context: Context) {
    private val dialog: AlertDialog = AlertDialog.Builder(context).create()
    private val view: View = dialog.layoutInflater.inflate(R.layout.dialog_confirm_officer, null)

    init {
        dialog.setView(view)
        // Back press or cancel closes the dialog without calling either callback, since no cancel
        // listener is registered.
        dialog.setCancelable(true)
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.cancel), { dia, _ ->
            dia.dismiss()
        })
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), { dia, _ ->
            dia.dismiss()
        })
        dialog.setCanceledOnTouchOutside(false)

    }

    fun show(userRow: UserRow, afterButtonClick: AfterButtonClick) {
        dialog.show()

        val vUserName = view.findViewById<TextView>(R.id.v_user_name)
        vUserName.text = "พนักงาน : ${userRow.data.firebase_display_name}"

        // Set after dialog.show() because getButton returns null until the dialog exists;
        // replacing the View listener drops the default auto-dismiss, so dismiss follows onOk
        // here.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            afterButtonClick.onOk()
            dialog.dismiss()
        }

        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.cancel), { dia, _ ->
            afterButtonClick.onCancel()
            dia.dismiss()
        })
    }

    interface AfterButtonClick {
        fun onOk()
        fun onCancel()
    }
}
