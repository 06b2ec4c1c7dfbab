/*
 * Input screen that builds a ProductService for the current business and branch, wires the back
 * button to finish and the save button to a validated save.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ProductService

class ProductOptionInputActivity : BaseChildAuthActivity(), ActivityInterface.InputActivityInterface {
    lateinit var mProductService: ProductService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_input)
        // initApp runs after setContentView because it looks up btn_back and btn_save in that
        // layout.
        initApp()
    }

    override fun initApp() {
        mProductService = ProductService(appSetting.businessId, appSetting.branchId)
        setInputData()
        findViewById<Button>(R.id.btn_back).setOnClickListener{finish()}
        findViewById<Button>(R.id.btn_save).setOnClickListener{save()}
    }

    override fun setInputData() {

    }

    override fun save() {
        // save acts only through formValidate's callback, showing a toast when it reports true.
        formValidate {
            if (it) {
                Toast.makeText(this, "save", Toast.LENGTH_SHORT).show()
            }
        }

    }

    override fun delete() {

    }

    override fun formValidate(function: (Boolean) -> Unit) {

    }

    override fun isDataChanged(): Boolean {
        return true
    }

    override fun finishWithSaveChange(bSaved: Boolean) {

    }
}
