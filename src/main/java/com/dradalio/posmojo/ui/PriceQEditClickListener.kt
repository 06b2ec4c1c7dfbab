package com.dradalio.posmojo.ui

import android.view.LayoutInflater
import android.view.View
import com.dradalio.posmojo.firebase.pojo.Product

class PriceQEditClickListener(
        private val inx: Int,
        private val activity: ProductInputActivity,
        private val tmp: ArrayList<*>,
        private val layoutInflater: LayoutInflater
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The cast fails if the entry at inx is not a PriceQuantity, and the list is redrawn once
        // the dialog reports back.
        activity.mDialogPriceQuantity.show(activity.row.data.price_q[inx] as Product.PriceQuantity) {
            activity.renderPriceQ()
        }

    }

}
