/*
 * Presents a reusable edit dialog for one bill row and hands the edited row back through a
 * callback. The dialog and its inflated view are built once in the constructor, and each call to
 * show() edits a fresh copy of the given row. Text watchers and the plus and minus buttons keep
 * the shown amount equal to price times quantity as the user types. On OK the fields are validated
 * and written into the copy, and only a fully valid form closes the dialog and reaches the
 * callback. Delete passes the untouched original row to the commander.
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
import com.google.android.material.textfield.TextInputLayout
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextInput
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.statics.Currency

class DialogBillItem(
    val context: Context,
    private val currency: Currency,
    private var billItemCommander: BillItemCommander
) {

    private val dialog: AlertDialog
    private var view: View
    /**
     * Set only by show(), so calling the public updateInput() before the first show() throws
     * because this lateinit property is still unset.
     */
    private lateinit var billItemRowNew: BillItemRow
    /**
     * Starts as a no-op and is replaced on every show(), so only the most recent caller's callback
     * receives the submitted row.
     */
    private var onSubmit: (BillItemRow) -> Unit = {}

    init {
        dialog = AlertDialog.Builder(context).create()
        view = dialog.layoutInflater.inflate(R.layout.dialog_bill_item, null)
        dialog.setView(view)
        dialog.setCancelable(true)
        dialog.setButton(
            DialogInterface.BUTTON_NEUTRAL,
            context.getString(android.R.string.cancel)
        ) { dialog, id -> dialog.dismiss() }
        // This dismissing listener is overridden in show() so that an invalid form keeps the
        // dialog open instead of closing.
        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            context.getString(android.R.string.ok)
        ) { dialog, id -> dialog.dismiss() }
    }

    fun show(item: BillItemRow, doOnSubmit: (BillItemRow) -> Unit) {
        onSubmit = doOnSubmit
        // The dialog must be shown first because AlertDialog creates its buttons only on show, so
        // getButton below would not find the positive button before this call.
        dialog.show()
        billItemRowNew = item.copy()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submitForm() }

        // Deletion uses the original item passed in, not the edited copy, so unsaved edits play no
        // part in what gets deleted.
        view.findViewById<ImageView>(R.id.btn_delete).setOnClickListener {
            billItemCommander.deleteBillItem(item)
            dialog.dismiss()
        }

        initInput()
        initButton()
        // Computes the amount once from the values just filled in, since the field setup alone may
        // not have refreshed it.
        updateInput()
    }

    /**
     * A row without product_id is treated as a free-form item: name and price are editable and the
     * cost field is shown. Any other row has name and price locked and cost hidden.
     */
    private fun initInput() {
        if (billItemRowNew.data.product_id == null) {
            view.findViewById<TextInputEditText>(R.id.v_name).isEnabled = true
            view.findViewById<TextInputEditText>(R.id.v_price).isEnabled = true
            view.findViewById<TextInputLayout>(R.id.v_cost_label).visibility = View.VISIBLE
        } else {
            view.findViewById<TextInputEditText>(R.id.v_name).isEnabled = false
            view.findViewById<TextInputEditText>(R.id.v_price).isEnabled = false
            view.findViewById<TextInputLayout>(R.id.v_cost_label).visibility = View.GONE
        }
        view.findViewById<TextInputEditText>(R.id.v_name).setText(billItemRowNew.data.product_name)
        view.findViewById<TextInputEditText>(R.id.v_price)
            .setText((billItemRowNew.data.price ?: 0.0).toForTextInput())
        view.findViewById<TextInputEditText>(R.id.v_qty)
            .setText((billItemRowNew.data.qty ?: 0.0).toForTextInput())
        view.findViewById<TextInputEditText>(R.id.v_cost)
            .setText((billItemRowNew.data.cost ?: 0.0).toForTextInput())
        // Each keystroke in name, price or quantity recomputes the amount. Cost is not watched
        // because the amount does not use it.
        view.findViewById<TextInputEditText>(R.id.v_name)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    updateInput()
                }
            })
        view.findViewById<TextInputEditText>(R.id.v_price)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    updateInput()
                }
            })
        view.findViewById<TextInputEditText>(R.id.v_qty)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    updateInput()
                }
            })
    }

    private fun initButton() {
        view.findViewById<ImageButton>(R.id.btn_minus).setOnClickListener { view ->
            addQty(-1.0)
        }
        view.findViewById<ImageButton>(R.id.btn_plus).setOnClickListener { view ->
            addQty(1.0)
        }
    }

    /**
     * The callback gets the edited copy only after validation passes, and the dialog is dismissed
     * first.
     */
    private fun submitForm() {
        val isValid = validateForm()
        if (isValid) {
            dialog.dismiss()
            onSubmit(billItemRowNew)
        }
    }

    /**
     * Checks every field instead of stopping at the first failure, so all empty fields show their
     * error together. Values that parse are written into the copy even when the form as a whole
     * fails. Non-empty text that is not a number is stored as 0.0, so "abc" in price becomes 0.0
     * and still counts as valid.
     */
    private fun validateForm(): Boolean {
        var formIsValid = true
        val name = view.findViewById<TextInputEditText>(R.id.v_name).text.toString().trim()
        if (name.isEmpty()) {
            formIsValid = false
            view.findViewById<TextInputEditText>(R.id.v_name).error =
                context.getString(R.string.cannot_be_empty)
        } else {
            view.findViewById<TextInputEditText>(R.id.v_name).error = null
        }
        // The trimmed name is stored even when it is empty and the form is invalid.
        billItemRowNew.data.product_name = name

        val price = view.findViewById<TextInputEditText>(R.id.v_price).text.toString().trim()
        if (price.isEmpty()) {
            formIsValid = false
            view.findViewById<TextInputEditText>(R.id.v_price).error =
                context.getString(R.string.cannot_be_empty)
        } else {
            view.findViewById<TextInputEditText>(R.id.v_price).error = null
            billItemRowNew.data.price = price.toDoubleOrNull() ?: 0.0
        }

        // Cost is read and checked only for free-form rows, because the field is hidden otherwise.
        if (billItemRowNew.data.product_id == null) {
            val cost = view.findViewById<TextInputEditText>(R.id.v_cost).text.toString().trim()
            if (cost.isEmpty()) {
                formIsValid = false
                view.findViewById<TextInputEditText>(R.id.v_cost).error =
                    context.getString(R.string.cannot_be_empty)
            } else {
                view.findViewById<TextInputEditText>(R.id.v_cost).error = null
                billItemRowNew.data.cost = cost.toDoubleOrNull() ?: 0.0
            }
        }

        val qty = view.findViewById<TextInputEditText>(R.id.v_qty).text.toString().trim()
        if (qty.isEmpty()) {
            formIsValid = false
            view.findViewById<TextInputEditText>(R.id.v_qty).error =
                context.getString(R.string.cannot_be_empty)
        } else {
            view.findViewById<TextInputEditText>(R.id.v_qty).error = null
            billItemRowNew.data.qty = qty.toDoubleOrNull() ?: 0.0
        }
        // For example, qty 3 and cost 2.5 give amount_cost 7.5. A missing value counts as 0.
        billItemRowNew.data.amount_cost =
            (billItemRowNew.data.qty?:0.0) * (billItemRowNew.data.cost?:0.0)
        // update ui
        view.findViewById<TextInputEditText>(R.id.v_name).setText(billItemRowNew.data.product_name)
        // Writing the parsed numbers back shows the user what was stored, so an unparseable entry
        // reappears as 0. These setText calls also fire the text watchers, which recompute the
        // amount.
        view.findViewById<TextInputEditText>(R.id.v_price)
            .setText((billItemRowNew.data.price?:0.0).toForTextInput())
        view.findViewById<TextInputEditText>(R.id.v_cost)
            .setText((billItemRowNew.data.cost?:0.0).toForTextInput())
        view.findViewById<TextInputEditText>(R.id.v_qty)
            .setText((billItemRowNew.data.qty?:0.0).toForTextInput())
        return formIsValid
    }

    /**
     * An empty or non-numeric field counts as 0, so price 12.5 with qty 2 gives 25.0, and an empty
     * qty gives 0.0. The result is stored in the copy's amount and shown in the dialog's currency.
     */
    fun updateInput() {
        val inputPrice = view.findViewById<TextInputEditText>(R.id.v_price).text.toString().trim()
        val price = if (inputPrice.isEmpty()) "0" else inputPrice
        val inputQty = view.findViewById<TextInputEditText>(R.id.v_qty).text.toString().trim()
        val qty = if (inputQty.isEmpty()) "0" else inputQty
        val amount = ((price.toDoubleOrNull() ?: 0.0) * (qty.toDoubleOrNull() ?: 0.0))
        billItemRowNew.data.amount = amount
        view.findViewById<TextView>(R.id.v_amount).text =
                amount.formatCurrencyWithSuffix(currency)
    }

    /**
     * Steps the quantity and clamps it at zero, so 0.5 minus 1 becomes 0, not -0.5. Setting the
     * text fires the qty watcher, which refreshes the amount.
     */
    private fun addQty(qty: Double) {
        val input = view.findViewById<TextInputEditText>(R.id.v_qty).text.toString().trim()
        val curQty = if (input.isBlank()) "0" else input
        var newQty = (curQty.toDoubleOrNull() ?: 0.0) + qty
        if (newQty < 0.0) {
            newQty = 0.0
        }
        view.findViewById<TextInputEditText>(R.id.v_qty).setText(newQty.toForTextInput())
    }
}
