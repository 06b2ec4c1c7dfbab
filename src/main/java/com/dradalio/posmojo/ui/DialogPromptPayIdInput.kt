/*
 * Collects one text value in an alert dialog and passes it to OnAction.actionSubmit, either when
 * the positive button is tapped or when Enter is released in the field. The constructor builds the
 * dialog and sets up the Enter key, and show() must run before the positive button's click handler
 * can be attached.
 */
package com.dradalio.posmojo.ui

import android.app.AlertDialog
import android.content.Context
import android.view.KeyEvent
import android.view.View
import com.dradalio.posmojo.R

class DialogPromptPayIdInput(var context: Context, var onAction:OnAction) {

    interface OnAction {
        fun actionSubmit(promptPayId:String)
    }

    private var alertDialog: AlertDialog = AlertDialog.Builder(context).create()
    private var thisView: View = alertDialog.layoutInflater.inflate(R.layout.dialog_prompt_pay_id_input,null)


    init {
        alertDialog.setView(thisView)
        alertDialog.setCancelable(true)
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.cancel)
        ) { di, _ -> di.dismiss() }

        // This empty handler is replaced in initButton, because getButton only returns the button
        // after show() has been called.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok)
        ) { _, _ -> }
        initInput()
    }
    fun show(){
        alertDialog.show()
        initButton()
    }
    private fun initButton(){
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener{
            submitForm()
            alertDialog.dismiss()
        }
    }
    private fun submitForm(){
        onAction.actionSubmit( thisView.findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.v_prompt_pay_id).text.toString())
        alertDialog.dismiss()
    }
    private fun initInput(){
        thisView.findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.v_prompt_pay_id).setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    submitForm()
                }
                // Returning false leaves the key event unconsumed. Submission happens only on key
                // release, so one press submits once.
                return@setOnKeyListener false
            }
            false
        }
    }
}
