/*
 * Edits one expense line (name, unit price, quantity) in a dialog and hands the result to
 * goodsItemCommander. show() stores the item and its position, sets the title and hints from the
 * expense type, fills the fields, and attaches watchers that keep the amount label at price times
 * quantity. The OK button runs submitForm, which passes the item on and dismisses only once
 * validateForm accepts it. The same instance can be shown again with another item.
 */
package com.dradalio.posmojo.ui

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextInput
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.Expense
import com.dradalio.posmojo.statics.Currency

/**
 * goodsItemCommander is a var, so the receiver of updateItem can be swapped between shows.
 */
class DialogExpenseItem(val context: Context,
                        val currency: Currency,
                        var goodsItemCommander: GoodsItemCommander) {

    private val dialog: AlertDialog = AlertDialog.Builder(context).create()
    private val view: View = dialog.layoutInflater.inflate(R.layout.dialog_goods_item, null)

    /**
     * Set by show(); validateForm writes the typed values straight into this object, so the
     * caller's item changes even when validation then fails.
     */
    private lateinit var expenseItem: Expense.ExpenseItem
    /**
     * Passed back to updateItem unchanged, null included.
     */
    private var expensePosition: Int? = null

    init {
        dialog.setView(view)
        dialog.setCancelable(true)
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.cancel), { dia, _ ->
            dia.dismiss()
        })
        // The real click handler is attached in show() so the dialog stays open on invalid input
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), { _, _ ->

        })
    }

    /**
     * Reached only from the OK handler attached in show(), so expenseItem is already initialised
     * here.
     */
    private fun submitForm() {
        if (validateForm()) {
            goodsItemCommander.updateItem(expensePosition, expenseItem)
            dialog.dismiss()
        }
    }

    fun show(position: Int?, item: Expense.ExpenseItem) {
        // Shown before the button lookup below, since getButton returns null until the dialog has
        // been created.
        dialog.show()
        expenseItem = item
        expensePosition = position
        updateForExpenseType()
        updateForExpenseItem()
        initInput()

        // Replacing the View listener keeps AlertDialog from dismissing on its own; submitForm
        // dismisses only after validateForm returns true.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submitForm() }
    }

    private fun updateForExpenseType() {
        // Only buy_product gets the product wording; every other expense type uses the general
        // expense labels.
        if (expenseItem.expense_type == Expense.ExpenseType.buy_product) {
            view.findViewById<TextView>(R.id.v_title).apply { text = "สินค้า" }
            view.findViewById<TextInputLayout>(R.id.v_name_label).apply { hint = "ชื่อสินค้า" }
            view.findViewById<TextInputLayout>(R.id.v_price_label).apply { hint = "ราคา" }
        } else {
            view.findViewById<TextView>(R.id.v_title).apply { text = "รายจ่าย" }
            view.findViewById<TextInputLayout>(R.id.v_name_label).apply { hint = "รายการ" }
            view.findViewById<TextInputLayout>(R.id.v_price_label).apply { hint = "ยอดเงินต่อหน่วย" }
        }
    }

    private fun updateForExpenseItem() {
        view.findViewById<TextInputEditText>(R.id.v_name).apply {
            setText(expenseItem.item_name)
        }
        view.findViewById<TextInputEditText>(R.id.v_price).apply {
            setText(expenseItem.price.toForTextInput())
        }
        // The watcher is added after the initial setText, and from then on it refreshes the amount
        // on every edit, including the rewrites done by validateForm.
        view.findViewById<TextInputEditText>(R.id.v_price).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    updateUi()
                }
            })
        }
        view.findViewById<TextInputEditText>(R.id.v_qty).apply {
            setText(expenseItem.qty.toForTextInput())
        }
        view.findViewById<TextInputEditText>(R.id.v_qty).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    updateUi()
                }
            })
        }
        // Computes the amount once for the loaded values, since the setText calls above may run
        // before this show's watchers are attached.
        updateUi()
    }

    /**
     * Recomputes amount as price times qty, e.g. price 12.5 and qty 4 give 50.0 before formatting.
     * Text that does not parse, including an empty field, is replaced with "0", with the caret
     * after it so typing goes on from there. That setText fires the watcher again, and "0" parses,
     * so the recursion stops after one round.
     */
    fun updateUi() {
        val price = try {
            view.findViewById<TextInputEditText>(R.id.v_price).text.toString().toDouble()
        } catch (e: Exception) {
            view.findViewById<TextInputEditText>(R.id.v_price).apply { setText("0"); setSelection(1) }
            0.0
        }
        val qty = try {
            view.findViewById<TextInputEditText>(R.id.v_qty).text.toString().toDouble()
        } catch (e: Exception) {
            view.findViewById<TextInputEditText>(R.id.v_qty).apply { setText("0"); setSelection(1) }
            0.0
        }
        view.findViewById<TextView>(R.id.v_amount).apply {
            val amount = price * qty
            text = amount.formatCurrencyWithSuffix(currency)
        }
    }

    /**
     * Parses the fields into expenseItem first and checks afterwards; a price or qty that fails to
     * parse becomes 0.0 and is then rejected by the zero check, so "abc" or blank text shows the
     * error and returns false. Fields that pass get their error cleared.
     */
    private fun validateForm(): Boolean {
        var valid = true
        expenseItem.item_name = view.findViewById<TextInputEditText>(R.id.v_name).text.toString().trim()
        expenseItem.price = try {
            view.findViewById<TextInputEditText>(R.id.v_price).text.toString().trim().toDouble()
        } catch (e: Exception) {
            0.0
        }
        expenseItem.qty = try {
            view.findViewById<TextInputEditText>(R.id.v_qty).text.toString().trim().toDouble()
        } catch (e: Exception) {
            0.0
        }
        if (expenseItem.item_name.isBlank()) {
            view.findViewById<TextInputEditText>(R.id.v_name).apply { error = context.getString(R.string.cannot_be_empty) }
            valid = false
        } else {
            view.findViewById<TextInputEditText>(R.id.v_name).apply { error = null }
        }
        if (expenseItem.price == 0.0) {
            view.findViewById<TextInputEditText>(R.id.v_price).apply { error = "ต้องมีค่ามากกว่า 0" }
            valid = false
        } else {
            view.findViewById<TextInputEditText>(R.id.v_price).apply { error = null }
        }
        if (expenseItem.qty == 0.0) {
            view.findViewById<TextInputEditText>(R.id.v_qty).apply { error = "ต้องมีค่ามากกว่า 0" }
            valid = false
        } else {
            view.findViewById<TextInputEditText>(R.id.v_qty).apply { error = null }
        }

        // Writes the trimmed name and normalised numbers back so the fields show what was stored;
        // these setText calls fire the watchers and refresh the amount.
        view.findViewById<TextInputEditText>(R.id.v_name).apply { setText(expenseItem.item_name) }
        view.findViewById<TextInputEditText>(R.id.v_price).apply { setText(expenseItem.price.toForTextInput()) }
        view.findViewById<TextInputEditText>(R.id.v_qty).apply { setText(expenseItem.qty.toForTextInput()) }
        return valid
    }

    fun initInput() {
    }

}
