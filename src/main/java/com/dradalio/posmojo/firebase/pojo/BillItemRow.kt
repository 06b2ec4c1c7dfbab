/*
 * Wraps a BillItem with a nullable id so it can be passed between Android components as a
 * Parcelable. The id and the item are written and read back in a fixed order. The companion also
 * builds a ready-made quantity-1 row for quick sales.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.base.toHmsInt
import com.dradalio.posmojo.statics.BillItemState
import java.util.Date

data class BillItemRow (
    val id: String?,
    var data: BillItem

) : Parcelable {


    /**
     * Reads the id first, then the item, matching the order writeToParcel uses. A null item in the
     * parcel becomes an empty BillItem instead of failing.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(BillItem::class.java.classLoader) ?: BillItem()
    ) {
    }

    constructor() : this(null, BillItem())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // This order must stay in step with the Parcel constructor, or the id and the item would
        // be read from the wrong positions.
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BillItemRow> {
        override fun createFromParcel(parcel: Parcel): BillItemRow {
            return BillItemRow(parcel)
        }

        override fun newArray(size: Int): Array<BillItemRow?> {
            // Every slot starts null and is filled by the caller.
            return arrayOfNulls(size)
        }

        // Builds a new, unsaved bill item of quantity 1 for a sale that isn't tied to a stored product.
        fun createQuickSale(productName: String, billId: String, price: Double, cost: Double): BillItemRow {
            // Price and cost each go in twice, once raw and once times 1.0, so a price of 2.5
            // yields 2.5 in both slots.
            return BillItemRow(
                null, BillItem(
                    billId,
                    null,
                    productName,
                    ArrayList<Product.Ingredient>(),
                    BillItemState.new_,
                    null,
                    1.0,
                    price,
                    price * 1.0,
                    cost,
                    1.0 * cost,
                    0.0,
                    Date(),
                    null,
                    "",
                    null,
                    Date().toHmsInt(),
                    false,
                    ArrayList<Product.PriceQuantity>()
                )
            )
        }

    }
}
