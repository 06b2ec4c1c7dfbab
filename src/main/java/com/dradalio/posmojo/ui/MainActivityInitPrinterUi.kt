/*
 * Runs on the UI thread after the printer loader has filled the activity's printer list, and shows
 * the sub-bill print button only if that list is non-empty, else removes it from layout.
 */
package com.dradalio.posmojo.ui

import android.view.View
import android.widget.Button
import com.dradalio.posmojo.R

internal class MainActivityInitPrinterUi(val outer: MainActivityInitPrinterLoader) : (MainActivity) -> Unit {
    override fun invoke(it: MainActivity) {
        val button = outer.activity.findViewById<Button>(R.id.btn_print_sub_bill)
        if (outer.activity.printers.isNotEmpty()) {
            button.visibility = View.VISIBLE
        } else button.visibility = View.GONE
    }
}
