/*
 * Lets the user edit a customer's name and description and store them through CustomerService.
 * initApp loads a CustomerRow from the intent extra "object_row", copies its fields into the form
 * and wires the back and save buttons. save runs formValidate, which writes the trimmed text back
 * into that same row, and only a valid row is handed to the service; the activity then finishes
 * with an OK result.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.widget.Toast
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.CustomerService
import com.dradalio.posmojo.firebase.pojo.CustomerRow
import kotlinx.android.synthetic.main.activity_customer_input.*

class CustomerInputActivity : BaseChildAuthActivity(), ActivityInterface.InputActivityInterface {
    private lateinit var customerRow: CustomerRow
    lateinit var mCustomerService: CustomerService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_input)
        title = getString(R.string.address_book) // change title
        initApp()
    }

    override fun initApp() {
        // init
        customerRow = intent.getParcelableExtra<CustomerRow>("object_row") ?: CustomerRow()
        mCustomerService = CustomerService()

        // accept data to screen ui
        setInputData()

        btn_back.setOnClickListener {
            finish()
        }
        btn_save.setOnClickListener {
            save()
        }
    }

    override fun delete() {
        // can't be delete
    }

    override fun save() {
        formValidate()  {
            if (it) {
                Toast.makeText(this, "save",Toast.LENGTH_SHORT).show()
                // finishResultOk runs only inside the service callback, so the screen stays open
                // until the save reports back.
                mCustomerService.save(customerRow) {
                    finishResultOk()
                }
            }
        }

    }

    override fun setInputData() {
        v_name.setText(customerRow.data.name)
        v_desc.setText(customerRow.data.desc)
    }


    override fun formValidate(function: (valudated: Boolean) -> Unit) {
        // Trimming and writing back to the fields means spaces alone count as empty, and " Ann "
        // is stored and shown as "Ann".
        customerRow.data.name = v_name.text.toString().trim()
        customerRow.data.desc = v_desc.text.toString().trim()
        v_name.setText(customerRow.data.name)
        v_desc.setText(customerRow.data.desc)
        // Only the name is required, and the error is cleared on success so an old message does
        // not linger after a correction.
        val validated = if (customerRow.data.name == ""){
            v_name.error = getString(R.string.cannot_be_empty)
            false
        } else {
            v_name.error = null
            true
        }
        function(validated)
    }

    override fun isDataChanged(): Boolean {
          return true
    }
    override fun finishWithSaveChange(isSaved: Boolean){

    }

}
