/*
 * A modal dialog for editing the quantity of one product row. It shows the row's name, price and
 * unit cost, and lets the user edit the quantity by typing or with the plus and minus buttons. A
 * text watcher copies each quantity edit into a working copy of the row and refreshes the total
 * cost label. OK validates the field and hands the copy to the caller's callback; delete submits
 * it with quantity zero. show() must run first, because it creates the copy that every other
 * method reads.
 */
package com.dradalio.posmojo.ui

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText
import com.dradalio.base.toForTextInput
import com.dradalio.base.toForTextView
import com.dradalio.posmojo.R

class DialogProductIngredient(val context: Context) {
    private val dialog: AlertDialog = AlertDialog.Builder(context).create()
    private var view: View
    private lateinit var billItemRowNew: ProductInputActivity.ProductRowQty

    init {
        view = dialog.layoutInflater.inflate(R.layout.dialog_promotion_product, null)
        dialog.setView(view)
        dialog.setCancelable(true)
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.cancel)) { dialogInterface, _ -> dialogInterface.dismiss() }
        // This default handler only applies until show() replaces it, so a failed validation
        // leaves the dialog open.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { dialogInterface, _ -> dialogInterface.dismiss() }
    }

    fun show(item: ProductInputActivity.ProductRowQty, doOnSubmit: (ProductInputActivity.ProductRowQty) -> Unit) {
        // The dialog is shown before getButton is called because AlertDialog creates its buttons
        // only when shown.
        dialog.show()

        // Edits are made on item.copy(), so item is left untouched unless the callback uses the
        // result.
        billItemRowNew = item.copy()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submitForm(doOnSubmit) }
        view.findViewById<ImageView>(R.id.btn_delete).setOnClickListener {
            // Quantity is forced to 0 here, but validateForm still checks the text field, so an
            // empty field also blocks delete.
            billItemRowNew.qty = 0.0
            submitForm(doOnSubmit)
        }

        initInput()
        initButton()

        updateInput()
    }

    private fun initInput() {
        view.findViewById<TextInputEditText>(R.id.v_name).setText(billItemRowNew.productRow.data.name)
        view.findViewById<TextInputEditText>(R.id.v_price).setText(billItemRowNew.productRow.data.price!!.toForTextInput())
        view.findViewById<TextInputEditText>(R.id.v_cost).setText(billItemRowNew.productRow.data.cost!!.toForTextInput())
        view.findViewById<TextInputEditText>(R.id.v_qty).setText(billItemRowNew.qty.toForTextInput())
        view.findViewById<TextInputEditText>(R.id.v_qty).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateInput()
            }
        })
    }

    private fun initButton() {
        view.findViewById<ImageButton>(R.id.btn_minus).setOnClickListener { addQty(-1.0) }
        view.findViewById<ImageButton>(R.id.btn_plus).setOnClickListener { addQty(1.0) }
    }

    private fun submitForm(doOnSubmit: (ProductInputActivity.ProductRowQty) -> Unit) {
        if (!validateForm()) return
        dialog.dismiss()
        doOnSubmit(billItemRowNew)
    }

    private fun validateForm(): Boolean {
        return if (view.findViewById<TextInputEditText>(R.id.v_qty).text.toString().trim() == "") {
            view.findViewById<TextInputEditText>(R.id.v_qty).error = context.getString(R.string.cannot_be_empty)
            false
        } else {
            view.findViewById<TextInputEditText>(R.id.v_qty).error = null
            true
        }
    }

    fun updateInput() {
        billItemRowNew.apply {
            // Blank text counts as "0", and any unparseable text becomes 0.0. For example, "2.5"
            // gives 2.5 and "abc" gives 0.0.
            qty = view.findViewById<TextInputEditText>(R.id.v_qty).text.toString().trim().let { if (it=="") "0" else it }.toDoubleOrNull() ?: 0.0
        }

        // A null unit cost counts as 0. For example, quantity 3 at cost 12.5 shows 37.5.
        view.findViewById<TextView>(R.id.v_amount_cost).text = "ทุน : ${(billItemRowNew.qty * (billItemRowNew.productRow.data.cost ?: 0.0)).toForTextView()}"
    }

    private fun addQty(data: Double) {
        // Reads the field rather than qty, adds the step and clamps the result at zero. For
        // example, "0.5" minus 1 gives -0.5, which becomes 0. The setText call then fires the
        // watcher, which updates qty and the label.
        val qtyAdd = ((view.findViewById<TextInputEditText>(R.id.v_qty).text.toString().trim().let { it.ifBlank { "0" } }.toDoubleOrNull() ?: 0.0) + data).let {
            if (it < 0.0) 0.0 else it
        }
        view.findViewById<TextInputEditText>(R.id.v_qty).setText(qtyAdd.toForTextInput())
    }
}
