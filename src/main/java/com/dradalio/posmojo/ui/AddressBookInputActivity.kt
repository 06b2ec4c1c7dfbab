/*
 * Lets the user create or edit one address book entry and tells the calling screen whether
 * anything was stored. The row comes from the launching intent, or is new, and its hash is
 * recorded before any editing. Saving copies the trimmed field text into the row and checks the
 * two required fields. The service is called only when the hash has changed. Deleting asks for
 * confirmation first, and both paths finish with a save_change flag in the result.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import cn.pedant.SweetAlert.SweetAlertDialog
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.AddressBookService
import com.dradalio.posmojo.firebase.pojo.AddressBookRow
import kotlinx.android.synthetic.main.activity_address_book_input.*

class AddressBookInputActivity :
    BaseChildAuthActivity(),
    ActivityInterface.InputActivityInterface {

    // Blocks repeated taps on save. It is cleared only when validation fails, because a valid save
    // always ends the activity.
    private var stateSaving = false

    private lateinit var deleteDialog: SweetAlertDialog

    // Hash of the row as loaded, which isDataChanged compares against to detect edits.
    private var rowHash: Int = 0

    private lateinit var mAddressBookService: AddressBookService

    private lateinit var row: AddressBookRow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_book_input)
        title = getString(R.string.address_book)
        initApp()

        setOnLoginStateChanged {

        }
    }

    override fun initApp() {
        // Without an "object_row" extra a fresh AddressBookRow is edited, so the same screen
        // serves both create and edit.
        row = intent.getParcelableExtra("object_row") ?: AddressBookRow()
        // Taken before setInputData or any user edit, so the snapshot reflects the unedited row.
        rowHash = row.hashCode()

        mAddressBookService = AddressBookService(
            appSetting.businessId,
            appSetting.branchId
        )

        setInputData()

        btn_back.setOnClickListener {
            finish()
        }

        btn_save.setOnClickListener {
            save()
        }

    }

    override fun save() {
        if (!stateSaving) {

            stateSaving = true

            // formValidate writes the field text into row first, so isDataChanged compares the
            // edited row against the snapshot. For example, if the only change is trailing spaces
            // on the name, trimming restores the original value; provided the hash depends only on
            // these values, the activity finishes with false and never calls the service.
            formValidate {
                if (it) {
                    if (isDataChanged()) {

                        showLoading()

                        mAddressBookService.save(row) {
                            hideLoading()
                            finishWithSaveChange(true)
                        }
                    } else {
                        finishWithSaveChange(false)
                    }
                } else {
                    stateSaving = false
                }
            }
        }
    }

    override fun delete() {

        deleteDialog = SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)

            .setTitleText(getString(R.string.delete_this_category))

            .setContentText(getString(R.string.do_you_want_to_delete_this_item))

            .setConfirmText(getString(R.string.yes_delete_it))

            .setCancelText(getString(R.string.no))

            .setConfirmClickListener(object : SweetAlertDialog.OnSweetClickListener {

                override fun onClick(dialog: SweetAlertDialog?) {
                    deleteDialog.dismiss()

                    showLoading()

                    mAddressBookService.delete(row) {
                        hideLoading()
                        finishWithSaveChange(true)
                    }
                }
            })

        // The buttons are looked up only after show(), because a dialog builds its views when it
        // is first shown, and an earlier lookup would find nothing.
        deleteDialog.show()

        deleteDialog.findViewById<Button>(R.id.cancel_button).setBackgroundResource(R.drawable.green_button_background)

        deleteDialog.findViewById<Button>(R.id.confirm_button).setBackgroundResource(R.drawable.red_button_background)
    }

    override fun finishWithSaveChange(saveChange: Boolean) {
        // The flag goes into the activity's own launching intent, which is reused as the result.
        // RESULT_OK is returned in both cases, so the caller must read the flag.
        intent.putExtra(
            "save_change",
            saveChange
        )

        setResult(Activity.RESULT_OK, intent)

        finish()
    }

    override fun setInputData() {

        v_name.setText(row.data.name)

        v_contact_name.setText(row.data.contact_name)

        v_contact_phone_number.setText(row.data.contact_phone_number)

        v_desc.setText(row.data.desc)
    }

    override fun formValidate(function: (Boolean) -> Unit) {

        // Trimmed values are stored in the row before the checks run, so an empty or all-space
        // field counts as empty.
        row.data.name = v_name.text.toString().trim()

        row.data.contact_name = v_contact_name.text.toString().trim()

        row.data.contact_phone_number = v_contact_phone_number.text.toString().trim()

        row.data.desc = v_desc.text.toString().trim()

        // Show the trimmed values in the fields
        v_name.setText(row.data.name)

        v_contact_name.setText(row.data.contact_name)

        v_contact_phone_number.setText(row.data.contact_phone_number)

        v_desc.setText(row.data.desc)

        //Form validation state
        var valid = true

        // Only the name and contact name are required; the phone number and description may be
        // empty.
        if (row.data.name == "") {
            valid = false
            v_name.error = getString(R.string.cannot_be_empty)
        } else {
            v_name.error = null
        }

        if (row.data.contact_name == "") {
            valid = false
            v_contact_name.error = getString(R.string.cannot_be_empty)
        } else {
            v_contact_name.error = null
        }

        // The callback runs synchronously, before formValidate returns.
        function.invoke(valid)
    }

    override fun isDataChanged(): Boolean {
        return rowHash != row.hashCode()
    }
}
