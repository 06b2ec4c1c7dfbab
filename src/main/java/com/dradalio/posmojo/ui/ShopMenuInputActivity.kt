/*
 * Edits one shop menu row taken from the launching intent, or a new empty row, and writes it
 * through ShopMenuService. initApp fills the form from the row and records the row's hash. save
 * then trims and validates the fields back into the row and compares hashes to decide whether a
 * service call is needed. Save and delete both end by returning RESULT_OK with a "save_change"
 * flag that says whether anything was written.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ShopMenuService
import com.dradalio.posmojo.firebase.pojo.ShopMenuRow
import kotlinx.android.synthetic.main.activity_shop_menu_input.*

class ShopMenuInputActivity : BaseChildAuthActivity(), ActivityInterface.InputActivityInterface {
    // Hash of the row as loaded. isDataChanged compares against it, so it must be taken before
    // validation writes the form into the row.
    private var rowHash: Int = 0
    private lateinit var row: ShopMenuRow
    private lateinit var mShopMenuService: ShopMenuService
    private lateinit var deleteDialog: SweetAlertDialog
    // Stops repeated taps on save. It is reset only when validation fails, because every other
    // path finishes the activity.
    private var stateSaving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_menu_input)
        title = getString(R.string.shop_menu)
        initApp()
        setOnLoginStateChanged { }
    }

    override fun initApp() {
        // Without an "object_row" extra, a fresh ShopMenuRow is edited.
        row = intent.getParcelableExtra("object_row") ?: ShopMenuRow()
        rowHash = row.hashCode()
        mShopMenuService = ShopMenuService(appSetting.businessId, appSetting.branchId)
        setInputData()
        btn_back.setOnClickListener { finish() }
        btn_save.setOnClickListener { save() }
    }

    override fun save() {
        if (!stateSaving) {
            stateSaving = true
            // Validation first copies the trimmed fields into row, so the hash check that follows
            // sees the edited values.
            formValidate { isValid ->
                if (isValid) {
                    if (isDataChanged()) {
                        showLoading()
                        mShopMenuService.save(row) {
                            hideLoading()
                            finishWithSaveChange(true)
                        }
                    } else {
                        // Unchanged data skips the service call but still finishes, reporting
                        // false.
                        finishWithSaveChange(false)
                    }
                } else {
                    stateSaving = false
                }
            }
        }
    }

    override fun setInputData() {
        v_name.setText(row.data.name)
        v_contact_name.setText(row.data.contact_name)
        v_contact_phone_number.setText(row.data.contact_phone_number)
        v_desc.setText(row.data.desc)
    }

    override fun formValidate(function: (Boolean) -> Unit) {
        var isValid = true
        row.data.name = v_name.text.toString().trim()
        row.data.contact_name = v_contact_name.text.toString().trim()
        row.data.contact_phone_number = v_contact_phone_number.text.toString().trim()
        row.data.desc = v_desc.text.toString().trim()
        // Writing the trimmed values back shows the user exactly what will be stored.
        v_name.setText(row.data.name)
        v_contact_name.setText(row.data.contact_name)
        v_contact_phone_number.setText(row.data.contact_phone_number)
        v_desc.setText(row.data.desc)
        // Only name and contact name are required; the phone number and description may be left
        // empty.
        if (row.data.name == "") {
            v_name.error = getString(R.string.cannot_be_empty)
            isValid = false
        } else {
            v_name.error = null
        }
        if (row.data.contact_name == "") {
            v_contact_name.error = getString(R.string.cannot_be_empty)
            isValid = false
        } else {
            v_contact_name.error = null
        }
        function(isValid)
    }

    override fun isDataChanged(): Boolean {
        return rowHash != row.hashCode()
    }

    override fun delete() {
        deleteDialog = SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
            .setTitleText(getString(R.string.delete_this_category))
            .setContentText(getString(R.string.do_you_want_to_delete_this_item))
            .setConfirmText(getString(R.string.yes_delete_it))
            .setCancelText(getString(R.string.no))
            .setConfirmClickListener {
                deleteDialog.dismiss()
                showLoading()
                mShopMenuService.delete(row) {
                    hideLoading()
                    finishWithSaveChange(true)
                }
            }
        // Button backgrounds are set after show(), once the dialog's buttons have been created.
        with(deleteDialog) {
            show()
            findViewById<Button>(R.id.cancel_button)
                .setBackgroundResource(R.drawable.green_button_background)
            findViewById<Button>(R.id.confirm_button)
                .setBackgroundResource(R.drawable.red_button_background)
        }
    }

    override fun finishWithSaveChange(saveChange: Boolean) {
        // The flag is put on the activity's own intent, which is then returned as the result data.
        intent.putExtra("save_change", saveChange)
        setResult(Activity.RESULT_OK,intent)
        finish()
    }
}
