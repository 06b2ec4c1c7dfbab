/*
 * An Android screen that edits one expense template row, with a name and a description. The row
 * comes from the intent extra "object_row", or is a new empty row if there is none. save runs
 * formValidate, which copies the trimmed field text into the row. It then compares the row's hash
 * with the hash taken at load and calls the service only when they differ. Both save and delete
 * end through finishWithSaveChange, which tells the caller whether anything was written.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.widget.Button
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ExpenseTemplateService
import com.dradalio.posmojo.firebase.pojo.ExpenseTemplateRow

class ExpenseTemplateInputActivity : BaseChildAuthActivity(), ActivityInterface.InputActivityInterface {
    /**
     * Set when a save starts and cleared only when validation fails, so extra taps during a
     * pending save are ignored.
     */
    private var stateSaving = false

    private lateinit var mExpenseTemplateService: ExpenseTemplateService
    private lateinit var deleteDialog: SweetAlertDialog

    private lateinit var row: ExpenseTemplateRow
    // Hash of the row as loaded, used to detect unsaved edits
    private var rowHash: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expense_template_input)
        title = getString(R.string.expense_template)
        initApp()
        setOnLoginStateChanged {
        }
    }

    override fun initApp() {
        row = intent.getParcelableExtra("object_row") ?: ExpenseTemplateRow()
        // Must run before formValidate changes row, or unsaved edits would go undetected.
        rowHash = row.hashCode()
        // The service is scoped to the business and branch stored in appSetting.
        mExpenseTemplateService =
            ExpenseTemplateService(
                appSetting.businessId,
                appSetting.branchId
            )
        setInputData()
        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.btn_save).setOnClickListener {
            save()
        }

    }

    override fun save() {
        if (!stateSaving) {
            stateSaving = true
            formValidate {
                if (it) {
                    if (isDataChanged()) {
                        showLoading()
                        // The loading indicator stays up until the service callback fires.
                        mExpenseTemplateService.save(row) {
                            hideLoading()
                            finishWithSaveChange(true)
                        }
                    } else {
                        // Nothing changed, so the screen closes without writing and reports false.
                        finishWithSaveChange(false)
                    }
                } else {
                    // Cleared so the user can correct the field and tap save again.
                    stateSaving = false
                }
            }
        }

    }

    override fun delete() {
        // Kept in a field so the confirm listener can dismiss this same dialog.
        deleteDialog = SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
            .setTitleText(getString(R.string.delete_this_category))
            .setContentText(getString(R.string.do_you_want_to_delete_this_item))
            .setConfirmText(getString(R.string.yes_delete_it))
            .setCancelText(getString(R.string.no))
            .setConfirmClickListener {
                deleteDialog.dismiss()
                showLoading()
                mExpenseTemplateService.delete(row) {
                    hideLoading()
                    finishWithSaveChange(true)
                }
            }
        deleteDialog.show()
        // The button colours are set after show() so the dialog's buttons already exist.
        deleteDialog.findViewById<Button>(R.id.cancel_button)
            .setBackgroundResource(R.drawable.green_button_background)
        deleteDialog.findViewById<Button>(R.id.confirm_button)
            .setBackgroundResource(R.drawable.red_button_background)
    }

    override fun finishWithSaveChange(saveChange: Boolean) {
        // The launching intent is reused as the result data.
        intent.putExtra("save_change", saveChange)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun setInputData() {
        findViewById<TextInputEditText>(R.id.v_name).setText(row.data.name)
        findViewById<TextInputEditText>(R.id.v_desc).setText(row.data.desc)
    }

    override fun formValidate(function: (Boolean) -> Unit) {
        var state = false
        // Edits go into row before validation, so isDataChanged sees them; for example, "  Rent "
        // becomes "Rent".
        row.data.name = findViewById<TextInputEditText>(R.id.v_name).text.toString().trim()
        row.data.desc = findViewById<TextInputEditText>(R.id.v_desc).text.toString().trim()

        if (row.data.name.isNullOrBlank()) {
            findViewById<TextInputEditText>(R.id.v_name).error = "จำเป็นต้องใส่"
        } else {
            findViewById<TextInputEditText>(R.id.v_name).error = null
            state = true
        }
        // The fields are refilled with the trimmed values so the user sees what will be saved.
        findViewById<TextInputEditText>(R.id.v_name).setText(row.data.name)
        findViewById<TextInputEditText>(R.id.v_desc).setText(row.data.desc)

        // The callback runs synchronously on the same call.
        function(state)
    }

    override fun isDataChanged(): Boolean {
        // If the edits restore the original values, the hashes match and save skips the write.
        return rowHash != row.hashCode()
    }

}
