/*
 * Shows a modal editor for one bill row. show() loads the row into name, price and quantity
 * fields, and every edit recomputes price times quantity into the row's amount. OK validates the
 * fields, copies them back into the row and reports the row to the OnDialogAction callback. A
 * quantity of zero on OK, or a tap on the delete icon, reports a deletion instead of a submit. The
 * dialog and its inflated view are built once in the constructor and reused across show() calls,
 * so billItemRow holds whichever row was shown last.
 */
package com.dradalio.posmojo.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText
import com.dradalio.base.toForTextInput
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.BillItemRow

class BillItemDialogBK(var baseContext: Context, val onDialogAction: OnDialogAction) {

    private val dialog = AlertDialog.Builder(baseContext).create()
    private var view = dialog.layoutInflater.inflate(R.layout.dialog_bill_item, null)
    /**
     * Set by show(), and every other method reads it, so none of them, including the public
     * updateInput, may run before the first show().
     */
    lateinit var billItemRow: BillItemRow

    init {
        dialog.setView(view)
        dialog.setCancelable(true)
        dialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                baseContext.getString(android.R.string.cancel),
                DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
        // show() replaces this OK click handling with a listener that validates first, so the
        // dialog closes on OK only when the form passes.
        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                baseContext.getString(android.R.string.ok),
                DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })

        bindInput()
    }

    fun show(item: BillItemRow) {
        // The dialog is shown before getButton because an AlertDialog creates its buttons only
        // once it is shown; before that the call returns null.
        dialog.show()
        this.billItemRow = item

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            submitForm()
        }
        view.findViewById<ImageView>(R.id.btn_delete).setOnClickListener {
            deleteItem()
        }
        // Fields are filled and watchers attached before updateInput computes the first amount
        // from the field text.
        initInput()
        initButton()
        updateInput()
    }

    private fun initInput() {
        // Rows linked to a product (non-null product_id) keep their catalog name and price; only
        // free-form rows allow editing them, while quantity stays editable for every row.
        view.findViewById<TextInputEditText>(R.id.v_name).isEnabled = billItemRow.data.product_id==null
        view.findViewById<TextInputEditText>(R.id.v_name).setText(billItemRow.data.product_name)
        // A null price or quantity is shown as 0.
        view.findViewById<TextInputEditText>(R.id.v_price).setText((billItemRow.data.price ?: 0.0).toForTextInput())
        view.findViewById<TextInputEditText>(R.id.v_price).isEnabled = billItemRow.data.product_id==null
        view.findViewById<TextInputEditText>(R.id.v_qty).setText((billItemRow.data.qty ?: 0.0).toForTextInput())
        // Each keystroke recomputes the amount into the row, so the row's amount has already
        // changed even if the dialog is then cancelled.
        view.findViewById<TextInputEditText>(R.id.v_name).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateInput()
            }
        })
        view.findViewById<TextInputEditText>(R.id.v_price).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateInput()
            }
        })
        view.findViewById<TextInputEditText>(R.id.v_qty).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateInput()
            }
        })
    }


    private fun initButton() {
        view.findViewById<ImageButton>(R.id.btn_minus).setOnClickListener {
            addQty(-1.0)
        }
        view.findViewById<ImageButton>(R.id.btn_plus).setOnClickListener {
            addQty(1.0)
        }
    }

    private fun bindInput() {

    }

    private fun submitForm() {
        if (validateForm()) {
            // Example: quantity text "0" parses to 0.0, so OK removes the row through
            // actionOnDeleteItem instead of submitting it.
            if (billItemRow.data.qty==0.0){
                deleteItem()
            }
            else{
                onDialogAction.actionOnFormSubmit(billItemRow)
                dialog.dismiss()
            }
        }
    }

    private fun deleteItem() {
        onDialogAction.actionOnDeleteItem(billItemRow)
        dialog.dismiss()
    }

    private fun validateForm(): Boolean {
        var isValid = true
        // The name is written back to the row even when it is empty or another field fails; price
        // and quantity are written back only when their text is non-empty.
        var itemName = view.findViewById<TextInputEditText>(R.id.v_name).text.toString().trim()
        if (itemName == "") {
            view.findViewById<TextInputEditText>(R.id.v_name).error = baseContext.getString(R.string.cannot_be_empty)
            isValid = false
        } else {
            view.findViewById<TextInputEditText>(R.id.v_name).error = null
        }
        billItemRow.data.product_name = itemName

        var price = view.findViewById<TextInputEditText>(R.id.v_price).text.toString().trim()
        if (price == "") {
            view.findViewById<TextInputEditText>(R.id.v_price).error = baseContext.getString(R.string.cannot_be_empty)
            isValid = false
        } else {
            view.findViewById<TextInputEditText>(R.id.v_price).error = null
        }
        if (price != "") {
            billItemRow.data.price = price.toDouble()
        }

        var qty = view.findViewById<TextInputEditText>(R.id.v_qty).text.toString().trim()
        if (qty == "") {
            view.findViewById<TextInputEditText>(R.id.v_qty).error = baseContext.getString(R.string.cannot_be_empty)
            isValid = false
        } else {
            view.findViewById<TextInputEditText>(R.id.v_qty).error = null
        }
        if (qty != "") {
            billItemRow.data.qty = qty.toDouble()
        }
        // Writing the parsed values back reformats the text through toForTextInput, and these
        // setText calls fire the watchers, so the amount is recomputed.
        view.findViewById<TextInputEditText>(R.id.v_name).setText(billItemRow.data.product_name)
        view.findViewById<TextInputEditText>(R.id.v_price).setText((billItemRow.data.price ?: 0.0).toForTextInput())
        view.findViewById<TextInputEditText>(R.id.v_qty).setText((billItemRow.data.qty ?: 0.0).toForTextInput())
        return isValid
    }

    /**
     * A blank or unparsable price or quantity counts as 0, so the amount drops to 0 instead of
     * failing. Example: price "12.5" with quantity "" gives 0.0, and with quantity "3" gives 37.5.
     */
    fun updateInput() {
        var price = view.findViewById<TextInputEditText>(R.id.v_price).text.toString().trim()
        if (price == "") {
            price="0"
        }
        var qty = view.findViewById<TextInputEditText>(R.id.v_qty).text.toString().trim()
        if (qty == "") {
            qty="0"
        }
        var amount = (price.toDoubleOrNull() ?: 0.0) * (qty.toDoubleOrNull() ?: 0.0)

        billItemRow.data.amount=amount
        view.findViewById<TextView>(R.id.v_amount).setText(amount.toForTextInput())
    }

    private fun addQty(i: Double) {
        // Unparsable text counts as 0 and the result is floored at 0. Example: from "0.5", minus
        // gives 0.0; from empty text, plus gives 1.0. The setText call triggers the watcher, which
        // updates the amount.
        var qty = view.findViewById<TextInputEditText>(R.id.v_qty).text.toString().toDoubleOrNull() ?: 0.0
        qty += i
        if (qty < 0) {
            qty = 0.0
        }
        view.findViewById<TextInputEditText>(R.id.v_qty).setText(qty.toForTextInput())
    }

    /**
     * Both callbacks receive the same billItemRow instance the dialog edited in place.
     */
    interface OnDialogAction {
        fun actionOnFormSubmit(item: BillItemRow)
        fun actionOnDeleteItem(item: BillItemRow)
    }
}
