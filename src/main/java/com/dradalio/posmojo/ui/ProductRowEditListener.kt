package com.dradalio.posmojo.ui

import android.view.LayoutInflater
import android.view.View

class ProductRowEditListener(
        private val index: Int,
        private val activity: ProductInputActivity,
        private val tmp: ArrayList<*>,
        private val layoutInflater: LayoutInflater
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val row = activity.productRowsQty[index]
        activity.mDialogProductIngredient.show(row, fun (pdq: ProductInputActivity.ProductRowQty) {
            // A returned qty of exactly 0.0 deletes the row, and any other value replaces the
            // entry at index.
            if (pdq.qty == 0.0) {
                activity.productRowsQty.remove(activity.productRowsQty[index])
            } else {
                activity.productRowsQty[index] = pdq
            }
            activity.syncToRowIngredients()
            // redraw
            activity.renderProduct()
        })
    }

}
