/*
 * Shows the category input layout and implements ActivityInterface.InputActivityInterface; save
 * calls formValidate and shows a short "save" toast only when its callback is invoked with true.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.widget.Toast

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.SeedService

class ProductFormulaInputActivity : BaseChildAuthActivity(),
    ActivityInterface.InputActivityInterface {

    /**
     * Reports a change whatever the form holds.
     */
    override fun isDataChanged(): Boolean {
        return true
    }

    override fun finishWithSaveChange(isChangeDetect: Boolean) {
    }


    lateinit var mCategoryService: SeedService


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_input)
    }

    override fun initApp() {

    }

    override fun setInputData() {
    }

    override fun save() {
        formValidate {
            if(it){
                val toast = Toast.makeText(this, "save", Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    override fun delete() {
    }

    override fun formValidate(function: (Boolean) -> Unit) {
    }


}
