/*
 * Lets a signed-in user change the owner's security code. When login state turns true, it loads
 * the owner's user row, keeps the stored code in oldSecureCode and builds a DialogSecurityCode
 * whose callback is save. save validates both code fields, sends the new code to the user service
 * and, on success, updates oldSecureCode and clears the fields. initApp runs after the layout is
 * set and wires the back, save and currency-field clicks.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.UserService
import kotlinx.android.synthetic.main.activity_currency.*

class CurrencyActivity : BaseChildAuthActivity() {
    // Assigned only inside the login callback, so reading it before that callback has run throws.
    lateinit var dialogSecurityCode: DialogSecurityCode
    // A null stored code is turned into an empty string here, so the old-code check is skipped.
    var oldSecureCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_currency)
        title = getString(R.string.currency)
        initApp()

        setOnLoginStateChanged { isLogin ->
            if (isLogin) {
                // Needs userIdOwner to be non-null. A null row from getUser throws at the !! that
                // follows.
                mUserService.getUser(appSetting.userIdOwner!!) { row ->
                    oldSecureCode = row!!.data.security_code ?: ""
                    dialogSecurityCode = DialogSecurityCode(this, row!!) { save() }
                }
            }
        }
    }

    fun showCurrencyDialog(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Choose an animal")
        val animals = arrayOf("horse", "cow", "camel", "sheep", "goat")

        // Add a single-choice list
        var checkedItem = 1
        // The list opens with index 1, the second entry, preselected.
        builder.setSingleChoiceItems(animals, checkedItem) { dialog, which ->
            // user checked an item
        }

        // Add OK and Cancel buttons
        builder.setPositiveButton("OK") { dialog, which ->
            // user clicked OK
        }
        builder.setNegativeButton("Cancel", null)

        // Create and show the alert dialog
        val dialog = builder.create()
        dialog.show()
    }

    override fun initApp() {
        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finishResultOk()
        }

        findViewById<Button>(R.id.btn_save).setOnClickListener {
            save()
        }

        var currencyView = findViewById<TextInputEditText>(R.id.v_currency)
        currencyView.setOnClickListener {
            showCurrencyDialog()
        }
    }

    internal fun save() {
        // A failed validation and a failed save show the same toast. The field errors set by
        // validateForm tell the two apart.
        if (validateForm()) {
            mUserService.saveSecurityCode(appSetting.userIdOwner!!, v_code_new.text.toString()) { success, msg ->
                if (success) {
                    // The new code becomes the old code the next save must match.
                    oldSecureCode = v_code_new.text.toString()
                    alertSuccess("Saved", "บันทึกเสร็จสิ้น") {
                        resetForm()
                    }
                } else {
                    Toast.makeText(this, "ไม่สามารถบันทึกรหัสผ่านใหม่ได้", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            val toast = Toast.makeText(this, "ไม่สามารถบันทึกรหัสผ่านใหม่ได้", Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    internal fun resetForm() {
        v_code_old.setText("")
        v_code_new.setText("")
    }

    private fun validateForm(): Boolean {

        // Both fields are always checked rather than stopping at the first failure. Each field's
        // error is therefore set or cleared on every call. For example, a wrong old code and a
        // blank new code flag both fields and return false.
        var valid = true

        // The old code is checked only once oldSecureCode is non-blank: it holds the stored code,
        // loaded after login, and then the last code set in the save callback.
        if (oldSecureCode.isNullOrBlank() == false) {
            if (v_code_old.text.toString() != oldSecureCode) {
                v_code_old.error = "ค่าไม่ถูกต้อง"
                valid = false
            } else {
                v_code_old.error = null
            }
        }

        // A new code made only of whitespace counts as blank and is rejected.
        if (v_code_new.text.isBlank()) {
            v_code_new.error = "โปรดกรอกข้อมูล"
            valid = false
        } else {
            v_code_new.error = null
        }

        return valid
    }

    private fun showOldCodeForm() {
        v_form_old.visibility = View.VISIBLE
    }

    private fun hideOldCodeForm() {
        v_form_old.visibility = View.GONE
    }

}
