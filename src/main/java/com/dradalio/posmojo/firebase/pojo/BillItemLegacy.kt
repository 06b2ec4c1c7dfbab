/*
 * Maps an older stored bill item shape, with an Int product id and a text state, onto the current
 * BillItem through toBillItem.
 */
package com.dradalio.posmojo.firebase.pojo

import com.dradalio.base.toHmsInt
import com.dradalio.posmojo.statics.BillItemState
import java.util.ArrayList
import java.util.Date

class BillItemLegacy(
    var bill_id: String?, // parent ID : Bill
    var product_id: Int?,
    var product_name: String?,
    var item_state: String?,

    var qty: Double?,
    var price: Double?,
    var amount: Double?,
    var cost: Double?,
    var amount_cost: Double?,
    var tax: Double?,

    var created_at: Date?,
    var desc: String?,
    var image_url: String?,
) {
    /**
     * Records without a state default to the name of BillItemState.paid.
     */
    constructor() : this(
        "", // bill_id
        null, // product_id
        "", // product_name
        BillItemState.paid.name,

        0.0, // qty
        0.0, // price
        0.0, // amount
        0.0, // cost
        0.0, // amount_cost
        0.0, // tax

        Date(), // created_at
        "", // desc
        null
    )

    fun toBillItem() : BillItem {
        // The result keeps names, amounts, created_at and texts but drops product_id and
        // item_state and forces state paid. It copies created_at into checkout_at, leaves
        // ingredients and price tiers empty, and stamps section_hms_time from the current time
        // rather than from created_at.
        return BillItem(
            bill_id,
            null,
            product_name,
            arrayListOf(),
            BillItemState.paid,
            null,
            qty,
            price,
            amount,
            cost,
            amount_cost,
            tax,
            created_at,
            created_at,
            desc,
            image_url,
            Date().toHmsInt(),
            wholesale_enable = false,
            ArrayList()
        )
    }
}
