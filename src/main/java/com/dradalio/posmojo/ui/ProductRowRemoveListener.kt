/*
 * Drops the product row at index, then syncs the ingredient rows from productRowsQty before
 * redrawing; later rows shift down one place.
 */
package com.dradalio.posmojo.ui

import android.view.LayoutInflater
import android.view.View

class ProductRowRemoveListener(
        private val index: Int,
        private val activity: ProductInputActivity,
        private val tmp: ArrayList<*>,
        private val layoutInflater: LayoutInflater
) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.productRowsQty.removeAt(index)
        // redraw material view row
        activity.syncToRowIngredients()
        activity.renderProduct()
    }

}
