/*
 * Lets the signed-in user set or change a security code stored through UserService. Setup runs
 * once login state changes: initApp loads the user's current code into oldSecureCode and shows the
 * old-code field only when a code exists. The save button and the Enter key both go through
 * validateForm and then save. After a successful save, oldSecureCode takes the new value, so the
 * next change must enter it. A banner ad is also loaded unless ads are hidden for this user.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.libs.ads.BannerAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.UserService

import kotlinx.android.synthetic.main.activity_security_code.*

class SecurityCodeActivity : BaseChildAuthActivity() {

    // Holds the code currently stored for the user. When it is blank, no code is set yet and
    // validateForm skips the old-code check.
    var oldSecureCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_code)

        setTitle(getString(R.string.security_code))

        // initApp runs only from this callback, so mFirebaseUser is used only after a login state
        // is known.
        setOnLoginStateChanged { initApp() }
    }

    override fun initApp() {

        mUserService = UserService()
        mUserService.getUser(mFirebaseUser) {
            var doc = it!!.data
            // A blank stored code hides the old-code field. Any other value shows the field, and
            // the user must match that value.
            if (doc.security_code.isNullOrBlank()) {
                oldSecureCode = ""
                hideOldCodeForm()
            } else {
                oldSecureCode = it.data.security_code!!
                showOldCodeForm()
            }

        }

        btn_back.setOnClickListener {
            finishResultOk()
        }

        btn_save.setOnClickListener {
            saveCode()
        }

        // A key-down of Enter saves and consumes the event. Other keys return false, so normal
        // typing still reaches the field.
        v_code_new.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                saveCode()
                return@OnKeyListener true
            }
            false
        })

        if (!appSetting.isHideAdsBanner(mFirebaseUser.uid)) {
            val ads = BannerAds(this, adView)
            // Opening the banner removes it and hides ads for the rest of the day
            ads.setOnAdOpened {
                ads.removeAds()
                appSetting.hideAdsBannerToday()
            }
            ads.loadAds()
        }

    }

    private fun saveCode() {
        if (validateForm()) {
            // The code is saved under appSetting.userIdOwner. The callback's first argument is the
            // success flag.
            mUserService.saveSecurityCode(appSetting.userIdOwner!!, v_code_new.text.toString()) { b, s ->
                if (b) {
                    // If "1234" was just saved, the old-code field must now equal "1234" before
                    // the next change.
                    oldSecureCode = v_code_new.text.toString()
                    showOldCodeForm()
                    alertSuccess("Saved", "บันทึกเสร็จสิ้น") {
                        resetForm()
                    }
                } else {
                    Toast.makeText(this@SecurityCodeActivity, "ไม่สามารถบันทึกรหัสผ่านใหม่ได้", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            val toast = Toast.makeText(this, "ไม่สามารถบันทึกรหัสผ่านใหม่ได้", Toast.LENGTH_SHORT)
            toast.show()
        }

    }

    // Called from the success alert's callback to clear both inputs.
    fun resetForm() {
        v_code_old.setText("")
        v_code_new.setText("")
    }

    // Every check runs and sets its own field error, so the old-code and new-code errors can show
    // together. The old code is compared for an exact match.
    private fun validateForm(): Boolean {
        var valid = true

        if (!oldSecureCode.isBlank()) {
            if (v_code_old.text.toString() != oldSecureCode) {
                v_code_old.error = "ค่าไม่ถูกต้อง"
                valid = false
            } else {
                v_code_old.error = null
            }
        }


        // The new code only has to be non-blank, so text made only of spaces fails.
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
