/*
 * Closes a shift. The user enters the counted cash, the screen shows the expected amount and a
 * live difference, and on confirmation the row is marked closed and saved. updateUi writes
 * actual_money and diff_money into row.data on every keystroke, so the row already holds the
 * latest figures when it is saved. The save path is formValidate, then the confirmSave dialog,
 * then mShiftSalesService.save, then finishResultOk. row is read in onCreate before initApp,
 * because initApp calls updateUi, which dereferences row.data.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher

import cn.pedant.SweetAlert.SweetAlertDialog

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ShiftSalesService
import com.dradalio.posmojo.firebase.pojo.ShiftSalesRow
import kotlinx.android.synthetic.main.activity_shift_sales_close.*

import java.util.Date

class ShiftSalesCloseActivity : BaseChildAuthActivity() {


    lateinit var mShiftSalesService:ShiftSalesService
    lateinit var row: ShiftSalesRow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shift_sales_close)
        setTitle("ปิดกะ")

        row = intent.getParcelableExtra<Parcelable>("object_row") as ShiftSalesRow

        initApp()
        setOnLoginStateChanged {
            initApp2()
        }
    }

    override fun initApp() {

        mShiftSalesService = ShiftSalesService(appSetting.branchId)

        btn_back.setOnClickListener {
            finish()
        }
        btn_save.setOnClickListener {
            save()
        }
        // Only onTextChanged does work, recalculating the difference after each edit.
        v_actual_money.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateUi()
            }

        })

        // Fills in the expected amount and the initial difference before anything is typed.
        updateUi()
    }

    fun updateUi(){
        v_expect_money.text = row.data.expect_money.formatCurrencyWithSuffix(appSetting.branchCurrency)
        v_currency_suffix.text = appSetting.branchCurrency.symbol
        // An empty or unparseable entry counts as 0.0, so a difference is still shown while the
        // field is blank.
        row.data.actual_money = try{
            v_actual_money.text.toString().toDouble()
        }catch (ex:Exception){
            0.0
        }
        // Example: an expected 1000 and an actual 950 give a diff of -50. A null on either side is
        // treated as 0.
        row.data.diff_money = (row.data.actual_money?:0.0) - (row.data.expect_money?:0.0)

        v_diff_money.text = row.data.diff_money.formatCurrencyWithSuffix(appSetting.branchCurrency)
        // Three colours are used: one for an exact match, one for a surplus above zero, and one
        // for a shortage below zero.
        if(row.data.diff_money!! == 0.0){
            v_diff_money.setTextColor(getColor(R.color.indicator_my_device))
        }else if(row.data.diff_money!!>0.0){
            v_diff_money.setTextColor(getColor(R.color.indicator_officer_device))
        }else{
            v_diff_money.setTextColor(getColor(R.color.stock_warning))
        }
    }

    fun save(){
        formValidate {
            // An invalid form stops here, and only the field error from formValidate is shown.
            if(it){
                confirmSave()
            }
        }
    }

    private fun confirmSave() {
        SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
            .setTitleText("ปิดกะ")
            .setContentText("คุณต้องการปิดกะตอนนี้ เมื่อปิดกะแล้วจะไม่สามารถแก้ไขได้อีก")
            .setConfirmText("ใช่")
            .setCancelText("ไม่")
            .setConfirmClickListener {

                it.dismiss()
                showLoading()

                // The closing fields are set only after confirmation, so cancelling the dialog
                // leaves the row open. They change the in-memory row before the save completes.
                row.data.closed_at = Date()
                row.data.state_close = true
                // The activity finishes only inside the save callback.
                mShiftSalesService.save(row){
                    finishResultOk()
                }
            }
            .show()
    }
    /**
     * Only emptiness is checked. Non-numeric text passes, and actual_money keeps the 0.0 that
     * updateUi stored.
     */
    fun formValidate(function: (valid: Boolean) -> Unit) {
        var valid = true

        if(v_actual_money.text.toString() == ""){
            v_actual_money.error = "ต้องใส่ข้อมูล"
            valid = false
        }


        // close_desc is copied into the row whether or not the form is valid.
        row.data.close_desc = v_close_desc.text.toString()

        function(valid)
    }

    /**
     * Called from the login-state listener registered in onCreate; its body is empty.
     */
    fun initApp2(){
    }
}
