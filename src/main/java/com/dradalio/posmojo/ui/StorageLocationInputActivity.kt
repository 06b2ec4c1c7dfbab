/*
 * Edits the name and description of a StorageLocationRow and saves it through
 * StorageLocationService. initApp takes the row from the intent extra "object_row" or starts a
 * blank one, builds the service for the current branch, fills the two fields and wires the back
 * and save buttons. Saving runs formValidate, which copies the trimmed text back into the row
 * before the service is called. When the service callback fires, the activity finishes with an OK
 * result that carries its own intent.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.widget.Button
import android.widget.Toast

import com.google.android.material.textfield.TextInputEditText
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.StorageLocationService
import com.dradalio.posmojo.firebase.pojo.StorageLocationRow

class StorageLocationInputActivity : BaseChildAuthActivity(), ActivityInterface.InputActivityInterface {

    /**
     * The row being edited; formValidate writes the form text into its data in place, so the
     * object passed to the service carries the edits.
     */
    private lateinit var storageLocationRow: StorageLocationRow
    lateinit var mStorageLocationService: StorageLocationService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage_location_input)
        title = getString(R.string.storage_location)
        initApp()
    }

    override fun initApp() {
        // Falls back to a new empty row when the extra is absent, so the same screen serves for
        // creating a location.
        storageLocationRow = intent.getParcelableExtra<StorageLocationRow>("object_row")
                ?: run {
                    StorageLocationRow()
                }

        // The service is scoped to appSetting.branchId and must exist before save is called.
        mStorageLocationService = StorageLocationService(
                appSetting.branchId
        )

        // setInputData reads storageLocationRow, so it must run after the row is assigned above.
        setInputData()
        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btn_save).setOnClickListener {
            save()
        }
    }

    override fun finishWithSaveChange(isKillApp: Boolean) {
    }

    override fun isDataChanged(): Boolean {
        return true
    }

    override fun save() {
        formValidate { isValidate ->
            if (isValidate) {
                Toast.makeText(this, "save", Toast.LENGTH_SHORT).show()
                // Reached only when validation passed; finishResultOk runs inside the service
                // callback, so the screen stays open until the save reports back.
                mStorageLocationService.save(storageLocationRow) {
                    finishResultOk(intent)
                }
            }
        }
    }

    override fun delete() {

    }

    override fun setInputData() {
        findViewById<TextInputEditText>(R.id.v_name)
                .setText(storageLocationRow.data.name)
        findViewById<TextInputEditText>(R.id.v_desc)
                .setText(storageLocationRow.data.desc)
    }

    override fun formValidate(function: (Boolean) -> Unit) {
        var isValidate = true

        // Input is trimmed before storing, so "  Shelf A  " is saved as "Shelf A" and a name of
        // only spaces becomes empty and fails the check below.
        storageLocationRow.data.name = findViewById<TextInputEditText>(R.id.v_name)
                .text.toString().trim()
        storageLocationRow.data.desc = findViewById<TextInputEditText>(R.id.v_desc)
                .text.toString().trim()

        // Writes the trimmed values back so the fields show exactly what will be saved.
        findViewById<TextInputEditText>(R.id.v_name).setText(storageLocationRow.data.name)
        findViewById<TextInputEditText>(R.id.v_desc).setText(storageLocationRow.data.desc)

        // Shows an error on the view when the check fails and clears it otherwise
        fun validate(view: TextInputEditText, func: () -> Boolean): Boolean {
            return if (func()) {
                view.error = null
                true
            } else {
                view.error = getString(R.string.cannot_be_empty)
                false
            }
        }

        /*** validate checking **/
        validate(findViewById(R.id.v_name)) { storageLocationRow.data.name != "" }.let {
            // Only the name is checked, so an empty description is accepted; once any check fails,
            // isValidate stays false.
            isValidate = isValidate && it
        }


        // The callback is called directly with the result, and save proceeds only on true.
        function(isValidate)
    }

}
