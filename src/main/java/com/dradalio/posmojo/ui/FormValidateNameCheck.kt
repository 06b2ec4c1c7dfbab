/*
 * Runs after a name duplicate check: when p1 is true it flags the name field and clears the shared
 * bValid, then always runs the barcode duplicate check, flags that field too, and hands the
 * combined result to function.
 */
package com.dradalio.posmojo.ui

import com.google.android.material.textfield.TextInputEditText
import com.dradalio.posmojo.R
import kotlin.jvm.internal.Ref

class FormValidateNameCheck(private val activity: ProductInputActivity, private val bValid: Ref.BooleanRef, private val function: (Boolean)->Unit) : (Boolean)->Unit {
    override fun invoke(p1: Boolean) {
        if (p1) {
            val txtName = activity.findViewById<TextInputEditText>(R.id.v_name)
            txtName.error = "ซ้ำ"
            bValid.element = false
        }
        activity.mProductService.checkDuplicateBarcode(activity.row) {
            if (it) {
                val txtBarcode = activity.findViewById<TextInputEditText>(R.id.v_barcode)
                txtBarcode.error = "ซ้ำ"
                bValid.element = false
            }
            function(bValid.element)
        }
    }
}
