/*
 * Records a cash-in or cash-out movement against the shift row passed in the intent under
 * "object_row". The flow runs from the save button to save, then to formValidate. formValidate
 * builds a ShiftSales.ShiftAct from the radio buttons, the amount field and the title field, and
 * hands it to a callback together with a validity flag. When the act is valid, it is added through
 * ShiftSalesService under the row's id and the activity finishes with an ok result. initApp must
 * run before save, because it sets both row and mShiftSalesService.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.os.Parcelable

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.doVibrateLong
import com.dradalio.base.toast
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ShiftSalesService
import com.dradalio.posmojo.firebase.pojo.ShiftSales
import com.dradalio.posmojo.firebase.pojo.ShiftSalesRow
import kotlinx.android.synthetic.main.activity_shift_sales_act.*

class ShiftSalesActActivity : BaseChildAuthActivity() {

    lateinit var mShiftSalesService:ShiftSalesService
    lateinit var row:ShiftSalesRow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shift_sales_act)
        setTitle("จัดการเงินสด เข้า-ออก")

        initApp()

        setOnLoginStateChanged {

        }
    }

    override fun initApp() {
        // If the extra is absent, casting null to the non-null ShiftSalesRow throws, so callers
        // must always supply "object_row".
        row = intent.getParcelableExtra<Parcelable>("object_row") as ShiftSalesRow
        mShiftSalesService = ShiftSalesService(appSetting.branchId)

        btn_back.setOnClickListener {
            finish()
        }
        btn_save.setOnClickListener {
            save()
        }
    }

    fun save(){
        formValidate { valid, act ->
            if(valid){
                // row.id is forced non-null here, so a row without an id throws. The activity
                // finishes only from the service's callback.
                mShiftSalesService.addAct(row.id!!,act){
                    finishResultOk()
                }
            }else{
                doVibrateLong()
                toast("โปรดตรวจเช็คข้อมูล")
            }
        }
    }

    // Each failing field gets its own error instead of stopping at the first failure. The callback
    // runs once, even when invalid, with the overall flag and the act built so far.
    fun formValidate(function: (valid: Boolean, act: ShiftSales.ShiftAct) -> Unit) {
        var valid = true

        if (rdo_in.isChecked) {
            v_in_out_info.error = null
        } else if (rdo_out.isChecked) {
            v_in_out_info.error = null
        } else {
            v_in_out_info.error = "โปรดเลือก"
            valid = false
        }

        val act = ShiftSales.ShiftAct()

        // Empty or unparseable text becomes 0.0, which the zero check below then rejects.
        act.money = try{
            v_money.text.toString().toDouble()
        }catch (ex:Exception){
            0.0
        }
        // cash out is stored as a negative amount
        act.money = act.money!! * (when{
            rdo_in.isChecked -> 1.0
            rdo_out.isChecked -> -1.0
            else -> 1.0
        })
        // Only an amount of exactly zero fails here. The sign is taken from the radio buttons, not
        // checked.
        if(act.money == 0.0){
            v_money.error = "ต้องมากกว่า 0"
            valid = false
        }else{
            v_money.error = null
        }


        act.title = v_title.text.toString()

        function(valid,act)
    }
}
