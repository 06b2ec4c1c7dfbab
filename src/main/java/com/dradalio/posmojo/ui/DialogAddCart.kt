/*
 * Shows a dialog for entering a sale line (product name, unit price and quantity) and hands the
 * result to an OnDialogClick callback. The constructor builds the dialog, attaches one text
 * watcher to both price and quantity, and registers placeholder buttons. show() must be called to
 * display it, fill in the defaults and install the real OK handler. Every edit recomputes the line
 * total through calAmount, while submitForm keeps the dialog open until both numbers are above
 * zero.
 */
package com.dradalio.posmojo.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.posmojo.R
import com.dradalio.posmojo.statics.Currency
import kotlinx.android.synthetic.main.dialog_bill_item.view.*

class DialogAddCart(
    var context: Context,
    var currency: Currency,
    private var price: Double,
    private val onDialogClick: OnDialogClick
) {
    private val alertDialog = AlertDialog.Builder(context).create()
    // Inflated with a null parent because the dialog supplies its own frame.
    private var dialogView: View =
        alertDialog.layoutInflater.inflate(R.layout.dialog_bill_item, null)

    // One watcher is shared by the price and quantity fields, so a change to either refreshes the
    // total.
    private val amountWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            calAmount()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    init {
        alertDialog.setView(dialogView)
        dialogView.v_price.addTextChangedListener(amountWatcher)
        dialogView.v_qty.addTextChangedListener(amountWatcher)
        // Cancel sits in the neutral slot and notifies the caller only after dismissing.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
            onDialogClick.onNegativeClick()
        }
        // Real handler is attached in show() so the dialog stays open on invalid input
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            context.getString(android.R.string.ok)
        ) { _, _ -> }
    }

    fun show() {
        alertDialog.show()

        setView()
        // getButton is called after alertDialog.show() because the button exists only once the
        // dialog is shown. Replacing its click listener stops the automatic dismiss. The parses
        // below cannot fail, since submitForm already rejected any text that did not parse to a
        // positive number.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (submitForm()) {
                alertDialog.dismiss()
                onDialogClick.onPositiveClick(
                    dialogView.v_name.text.toString(),
                    java.lang.Double.parseDouble(dialogView.v_price.text.toString()),
                    java.lang.Double.parseDouble(dialogView.v_qty.text.toString())
                )
            }
        }
    }

    // Text that fails to parse leaves the value at 0.0, so "" or "abc" is rejected the same way as
    // "0". Both fields are always checked, so both errors can show at once.
    private fun submitForm(): Boolean {
        var ret = true
        var price = 0.0
        try {
            price = java.lang.Double.parseDouble(dialogView.v_price.text.toString())
        } catch (e: Exception) {
        }
        if (price <= 0) {
            dialogView.v_price.error = "ข้อมูล${dialogView.v_price.hint}ต้องมากกว่า 0"
            ret = false
        }
        var qty = 0.0
        try {
            qty = java.lang.Double.parseDouble(dialogView.v_qty.text.toString())
        } catch (e: Exception) {
        }

        if (qty <= 0) {
            dialogView.v_qty.error = "ข้อมูล${dialogView.v_qty.hint}ต้องมากกว่า 0"
            ret = false
        }
        return ret
    }

    fun setView() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                alertDialog.window!!
                    .setSoftInputMode(SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
            dialogView.v_name.setText(context.getString(R.string.general_product))
            dialogView.v_name.requestFocus()
            // A price of 25 is shown as "25.0".
            dialogView.v_price.setText(price.toString())
            dialogView.v_qty.setText("1")
            calAmount()
            // Returning false lets the key event still reach the field.
            dialogView.v_price.setOnKeyListener { _, _, _ ->
                calAmount()
                false
            }
            dialogView.v_qty.setOnKeyListener { _, keyCode, event ->
                calAmount()
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        // Enter on quantity only validates and never submits. On failure the
                        // keyboard is forced visible again so the error can be corrected.
                        if (!submitForm() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            alertDialog.window!!
                                .setSoftInputMode(SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                        }
                    }
                }
                false
            }
        } catch (e: NullPointerException) {
        }

    }

    private fun calAmount() {
        var qty = 0.0
        try {
            qty = java.lang.Double.parseDouble(dialogView.v_qty.text.toString())
        } catch (e: Exception) {
        }
        var price = 0.0
        try {
            price = java.lang.Double.parseDouble(dialogView.v_price.text.toString())
        } catch (e: Exception) {
        }
        // With price 12.5 and quantity 2 the total is 25.0. An empty field counts as 0, so the
        // total shows zero.
        val amt = price * qty
        dialogView.v_amount.text = amt.formatCurrencyWithSuffix(currency)
    }

    // Positive receives the validated values, and negative receives nothing.
    interface OnDialogClick {
        fun onPositiveClick(productName: String, price: Double, qty: Double)
        fun onNegativeClick()
    }
}
