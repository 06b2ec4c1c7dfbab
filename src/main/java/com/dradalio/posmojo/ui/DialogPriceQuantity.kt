/*
 * Edits a product's quantity and price in an AlertDialog and returns the result only when both
 * fields parse to numbers above zero. show() displays the dialog, routes the OK button to
 * submitForm and loads the given PriceQuantity into the two text fields. On OK, validateForm reads
 * both fields and marks each failing field with an error. If both pass, it writes the values into
 * that same PriceQuantity object, and submitForm then dismisses the dialog and calls doOnSubmit
 * with it.
 */
package com.dradalio.posmojo.ui

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputEditText
import com.dradalio.base.toForTextInput
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.Product

class DialogPriceQuantity(val context: Context) {
    private val dialog: AlertDialog = AlertDialog.Builder(context).create()
    private var priceQuantity: Product.PriceQuantity = Product.PriceQuantity(0.0, 0.0)
    private var view = dialog.layoutInflater.inflate(R.layout.dialog_price_quantity, null)
    fun show(pq: Product.PriceQuantity, doOnSubmit: (pq: Product.PriceQuantity) -> Unit) {
        dialog.show()
        // The OK button's default dismiss is replaced here. A failed validation therefore leaves
        // the dialog open with its field errors visible.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            submitForm(doOnSubmit)
        }
        initInput(pq)
        updateInput()
    }


    init {
        dialog.setView(view)
        dialog.setCancelable(true)
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.cancel)) { dialog, _ -> dialog.dismiss() }
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { dialog, _ -> dialog.dismiss() }
    }

    /**
     * init view
     * set value to view
     * put listener
     */

    private fun initInput(pq: Product.PriceQuantity) {
        // This stores a reference to the caller's object, not a copy, so a successful submit
        // changes pq itself.
        priceQuantity = pq
        //show value to view
        view.findViewById<TextInputEditText>(R.id.v_qty).setText(priceQuantity.qty.toForTextInput())
        view.findViewById<TextInputEditText>(R.id.v_price).setText(priceQuantity.price.toForTextInput())
        view.findViewById<TextInputEditText>(R.id.v_qty).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateInput()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        view.findViewById<TextInputEditText>(R.id.v_price).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateInput()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    private fun addQty(data: Double) {
        // Blank or unparsable text counts as 0, and the sum is clamped at 0. For example, a field
        // holding 1 with data -3 gives 0, not -2.
        val v = view.findViewById<TextInputEditText>(R.id.v_qty).text.toString().trim().let {
            if (it.isBlank()) "0" else it
        }.toDoubleOrNull() ?: 0.0
        val r = (v + data).let {
            if (it < 0) 0.0 else it
        }


        view.findViewById<TextInputEditText>(R.id.v_qty).setText(r.toForTextInput())
    }

    private fun submitForm(doOnSubmit: (pq: Product.PriceQuantity) -> Unit) {

        if (validateForm()) {
            dialog.dismiss()
            doOnSubmit(priceQuantity)
        }

    }


    private fun validateForm(): Boolean {
        var r = true
        val qty = try {
            view.findViewById<TextInputEditText>(R.id.v_qty).text.toString().toDouble()
        } catch (e: Exception) {
            0.0
        }

        view.findViewById<TextInputEditText>(R.id.v_qty).error = if (qty > 0) null else {
            r = false
            "ค่าต้องมากกว่า 0"
        }

        // Price is checked even when quantity has already failed, so both fields can show their
        // errors at once.
        val price = try {
            view.findViewById<TextInputEditText>(R.id.v_price).text.toString().toDouble()
        } catch (e: Exception) {
            0.0
        }

        view.findViewById<TextInputEditText>(R.id.v_price).error = if (price > 0) null else {
            r = false
            "ค่าต้องมากกว่า 0"
        }
        // Stored only when both values pass, so the caller's object keeps its values otherwise.
        if (r) {
            priceQuantity.qty = qty
            priceQuantity.price = price
        }
        return r
    }


    fun updateInput() {

    }


}
