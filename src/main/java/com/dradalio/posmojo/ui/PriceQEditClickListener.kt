/*
 * Opens the activity's shared price-quantity dialog on the price_q entry at index; an index past
 * the list's end throws before the dialog opens.
 */
package com.dradalio.posmojo.ui

import android.view.LayoutInflater
import android.view.View

class PriceQEditClickListener(
        private val index: Int,
        private val activity: ProductInputActivity,
        private val tmp: ArrayList<*>,
        private val layoutInflater: LayoutInflater
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The list is redrawn once the dialog reports back.
        activity.mDialogPriceQuantity.show(activity.row.data.price_q[index]) {
            activity.renderPriceQ()
        }

    }

}
