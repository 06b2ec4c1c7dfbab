/*
 * Edits a dining table's name and description, received through the intent, and saves the row
 * through DiningTableService for the current business and branch. initApp loads the row, records
 * its hash and fills the fields. save() then validates, skips the write when the hash is
 * unchanged, and finishes with a save_change flag.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.os.Bundle
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.DiningTableService
import com.dradalio.posmojo.firebase.pojo.DiningTable
import com.dradalio.posmojo.firebase.pojo.DiningTableRow
import kotlinx.android.synthetic.main.activity_dining_table_input.*

class DiningTableInputActivity : BaseChildAuthActivity(),ActivityInterface.InputActivityInterface {

    lateinit var mDiningTableService: DiningTableService

    lateinit var row: DiningTableRow
    // This is the row's hash as it was received. isDataChanged compares against it after
    // formValidate has copied the trimmed inputs into row.data.
    private var rowHash: Int = 0
    private lateinit var rowDataOld: DiningTable
    // Blocks repeated save taps while validation or saving is running. It is reset only when
    // validation fails, because every other path finishes the activity.
    var stateSaving:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dining_table_input)

        initApp()

    }

    override fun initApp() {
        // The row extra is required, and without it the activity throws instead of opening.
        row = intent.getParcelableExtra<DiningTableRow>("object_row") ?: throw NullPointerException()
        rowHash = row.hashCode()

        mDiningTableService = DiningTableService(appSetting.businessId,  appSetting.branchId)

        rowDataOld = row.data.copy()

        setInputData()

        btn_back.setOnClickListener {
            finish()
        }

        btn_save.setOnClickListener {
            save()
        }
    }

    override fun delete() {

    }

    override fun save() {
        if (!stateSaving) {
            stateSaving = true;

            formValidate { bValid ->
                if (bValid) {
                    if (isDataChanged()) {
                        showLoading()
                        mDiningTableService.save(row) {
                            hideLoading()

                            finishWithSaveChange(true)
                        }
                    } else {
                        finishWithSaveChange(false)
                    }
                } else {
                    stateSaving = false;
                }
            }
        }
    }

    override fun finishWithSaveChange(saveChange:Boolean) {
        this.intent.putExtra("save_change",saveChange)
        // RESULT_OK is returned both after a save and when nothing changed, so the caller tells
        // them apart by the save_change extra.
        setResult(Activity.RESULT_OK,this.intent)

        finish()
    }

    override fun isDataChanged():Boolean {
        return rowHash != row.hashCode()
    }

    override fun setInputData() {
        v_name.setText(row.data.name)
        v_desc.setText(row.data.desc)
    }

    override fun formValidate(function: (b:Boolean) -> Unit) {
        var bValid = true

        row.data.name = v_name.text.toString().trim()
        v_name.setText(row.data.name)
        if (row.data.name == "") {
            v_name.error = getString(R.string.cannot_be_empty)
            bValid = false
        } else {
            v_name.error = null
        }

        row.data.desc = v_desc.text.toString().trim()
        v_desc.setText(row.data.desc)

        // An empty name fails at once and skips the remote duplicate check.
        if (!bValid) {
            function(bValid)
            return
        }

        // The duplicate result arrives in a callback, so function is called from there and not
        // before formValidate returns.
        mDiningTableService.checkDuplicate(row) {
            if (it) {
                v_name.error = "ซ้ำ"
                bValid = false
            } else {
                v_name.error  = null
            }

            function(bValid)
        }
    }
}
