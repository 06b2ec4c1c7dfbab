package com.dradalio.posmojo.ui

import android.view.LayoutInflater
import android.view.View

class PriceQDeleteClickListener(
        private val index: Int,
        private val activity: ProductInputActivity,
        private val tmp: ArrayList<*>,
        private val layoutInflater: LayoutInflater
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // ถามก่อนว่าแน่ใจในการลบข้อมูลนี้หรือไม่
        ConfirmDeleteDialog(activity) {
            // index is the row's position in price_q, and removing it shifts later entries, so the
            // list is redrawn.
            activity.row.data.price_q.removeAt(index)
            activity.renderPriceQ()
        }.show()

    }

}
