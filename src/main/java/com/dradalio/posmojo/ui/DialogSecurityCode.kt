/*
 * Asks for a security code and runs the given function only when the typed text equals the code
 * stored in the user row. Each show() clears the field and its error, then replaces the positive
 * button's handler, so a wrong code keeps the dialog open with an error instead of dismissing it.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.UserRow

class DialogSecurityCode(baseContext: Activity, private val userRow: UserRow, val function:() -> Unit) {

    private var alertDialog: AlertDialog =
        AlertDialog.Builder( baseContext).create()
    private var view: View = alertDialog.layoutInflater.inflate(R.layout.dialog_security_code,null)

    init{

        alertDialog.setView(view)
        alertDialog.setButton(
            AlertDialog.BUTTON_NEUTRAL, baseContext.getString(R.string.cancel)) { di, _ -> di.dismiss()

        }


        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, baseContext.getString(android.R.string.ok)) { _, _ -> }

    }

    private fun resetInput(){
        view.findViewById<TextInputEditText>(R.id.v_security_code).error  = null
        view.findViewById<TextInputEditText>(R.id.v_security_code).setText("")
    }
    fun show(){
        alertDialog.show()
        resetInput()
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener{
                // On a match the field is cleared before the callback runs, and the dialog closes
                // only after the callback returns.
                if (userRow.data.security_code == view.findViewById<TextInputEditText>(R.id.v_security_code).text.toString()) {
                    resetInput()
                    function.invoke()
                    alertDialog.dismiss()
                }else{
                    view.findViewById<TextInputEditText>(R.id.v_security_code).error  = "wrong code"
                }
        }

    }

}
