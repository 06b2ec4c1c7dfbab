/*
 * Runs a cancelable dialog that edits the quantity of one promotion product row. Name, price and
 * unit cost are filled in as read-only context, and quantity changes come from typing or from
 * steps of 1. Each change passes through a text watcher that updates a private copy of the row and
 * recomputes the cost shown. Confirming checks that the field is not empty, closes the dialog and
 * returns the copy, and delete returns it with quantity 0. Every method other than show() depends
 * on the copy that show() creates.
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

class DialogPromotionProduct(val context: Context) {
    private val dialog: AlertDialog = AlertDialog.Builder(context).create()
    private var view: View
    private lateinit var billItemRowNew: PromotionInputActivity.ProductRowQty

    init {
        view = dialog.layoutInflater.inflate(R.layout.dialog_promotion_product, null)
        dialog.setView(view)
        dialog.setCancelable(true)
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.cancel)) { dialogInterface, _ -> dialogInterface.dismiss() }
        // show() overrides this listener with one that dismisses only after validation passes.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { dialogInterface, _ -> dialogInterface.dismiss() }
    }

    fun show(item: PromotionInputActivity.ProductRowQty, doOnSubmit: (PromotionInputActivity.ProductRowQty) -> Unit) {
        // Buttons are only available from getButton after show() has run, so this call comes
        // first.
        dialog.show()

        // Quantity edits go to this copy instead of to item.
        billItemRowNew = item.copy()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submitForm(doOnSubmit) }
        view.findViewById<ImageView>(R.id.btn_delete).setOnClickListener {
            // Setting qty to zero does not bypass validation, which still checks whether the
            // quantity text is empty.
            billItemRowNew.qty = 0.0
            submitForm(doOnSubmit)
        }

        initInput()
        initButton()

        updateInput()
    }

    private fun initInput() {
        view.findViewById<TextInputEditText>(R.id.v_name).setText(billItemRowNew.productRow.data.name)
        // Price and cost are dereferenced with !!, so a row with a null price or cost throws here.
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

    private fun submitForm(doOnSubmit: (PromotionInputActivity.ProductRowQty) -> Unit) {
        if (!validateForm()) return
        dialog.dismiss()
        doOnSubmit(billItemRowNew)
    }

    private fun validateForm(): Boolean {
        // Only emptiness is checked. Non-numeric text passes and is stored as quantity 0.0.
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
            // An empty or unparsable value is stored as 0.0, while "4" is stored as 4.0.
            qty = view.findViewById<TextInputEditText>(R.id.v_qty).text.toString().trim().let { if (it=="") "0" else it }.toDoubleOrNull() ?: 0.0
        }

        view.findViewById<TextView>(R.id.v_amount_cost).text = "ทุน : ${(billItemRowNew.qty * (billItemRowNew.productRow.data.cost ?: 0.0)).toForTextView()}"
    }

    private fun addQty(data: Double) {
        // Steps from the text currently shown and never lets the quantity go below 0. For example,
        // "3" plus 1 gives 4, and a blank field minus 1 gives 0.
        val qtyAdd = ((view.findViewById<TextInputEditText>(R.id.v_qty).text.toString().trim().let { it.ifBlank { "0" } }.toDoubleOrNull() ?: 0.0) + data).let {
            if (it < 0.0) 0.0 else it
        }
        view.findViewById<TextInputEditText>(R.id.v_qty).setText(qtyAdd.toForTextInput())
    }
}
