/*
 * Edits the opening cash amount of a shift-sales row received through the intent and saves it with
 * ShiftSalesService. The back and save buttons are wired only once the officer user has loaded, so
 * save always has useRow set. Saving validates first, then finishes the activity when the service
 * calls back.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.os.Parcelable
import cn.pedant.SweetAlert.SweetAlertDialog
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.toForTextInput
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ShiftSalesService
import com.dradalio.posmojo.firebase.pojo.ShiftSalesRow
import com.dradalio.posmojo.firebase.pojo.UserRow
import kotlinx.android.synthetic.main.activity_shift_sales_open.*
import java.util.Date

class ShiftSalesOpenActivity: BaseChildAuthActivity() {

    private lateinit var row: ShiftSalesRow
    lateinit var useRow: UserRow
    lateinit var mShiftSalesService: ShiftSalesService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shift_sales_open)

        title = "เปิดกะ"

        initApp()
        setOnLoginStateChanged {  }
    }

    override fun initApp() {
        // A missing or differently typed extra makes this non-null cast throw.
        row = intent.getParcelableExtra<Parcelable>("object_row") as ShiftSalesRow
        initInput()

        mShiftSalesService = ShiftSalesService(appSetting.branchId)
        mUserService.getUser(appSetting.userIdOfficer) {
            useRow = it!!

            btn_back.setOnClickListener { finish() }
            btn_save.setOnClickListener { save() }
        }

    }

    fun initInput() {
        v_open_money.setText(row.data.open_money.toForTextInput())
    }

    fun save() {
        formValidate { valid ->
            if(valid) {
                confirmSave()
            }
        }
    }

    private fun confirmSave() {
        // Only a row without an id gets the confirmation dialog and has seller and open time
        // stamped from useRow; a row with an id is saved as it is.
        if (row.id == null) {
            SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("เปิดกะ")
                .setContentText("คุณต้องการเปิดกะตอนนี้")
                .setConfirmText("ใช่")
                .setCancelText("ไม่")
                .setConfirmClickListener { dialog ->
                    dialog.dismiss()
                    showLoading()

                    row.data.user_id_seller = useRow.id
                    row.data.seller_name = useRow.data.firebase_display_name
                    row.data.opened_at = Date()

                    mShiftSalesService.save(row) {
                        finish()
                    }
                }
                .show()
        } else {
            showLoading()
            mShiftSalesService.save(row) {
                finish()
            }
        }
    }

    fun formValidate(function: (Boolean)->Unit) {
        var valid = false
        when {
            v_open_money.text.toString() == "" -> v_open_money.error = "ต้องใส่ข้อมูล"
            // Text that does not parse becomes NaN, and NaN > 0 is false, so "abc", "0" and "-5"
            // all fail here.
            !((v_open_money.text.toString().toDoubleOrNull() ?: Double.NaN) > 0) -> v_open_money.error = "ต้องมากกว่าศูนย์"
            else -> {
                v_open_money.error = null
                row.data.open_money = v_open_money.text.toString().toDouble()
                valid = true
            }
        }
        // Runs the callback at once, with false whenever an error was set on the field.
        function(valid)
    }

}
