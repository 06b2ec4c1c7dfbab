/*
 * Holds one line of a bill (product, quantities, money fields, times and optional tiered prices)
 * and lets Android pass it between components as a Parcel. The Parcel carries no field names, so
 * writeToParcel and the Parcel constructor must handle the fields in the same order with matching
 * types. The CREATOR companion calls that constructor, and the two private helpers turn written
 * nulls back into zero.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.base.toHmsInt
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.statics.BillItemState
import java.util.ArrayList
import java.util.Date

data class BillItem(
    var bill_id: String?, // parent ID : Bill
    var product_id: String?,
    var product_name: String?,
    var product_ingredients: ArrayList<Product.Ingredient>?,
    var item_state: BillItemState?,
    var last_stock_count: Double?,

    var qty: Double?,
    var price: Double?,
    var amount: Double?,
    var cost: Double?,
    var amount_cost: Double?,
    var tax: Double?,

    var created_at: Date?,
    var checkout_at: Date?,
    var desc: String?,
    var image_url: String?,

    var section_hms_time: Int?,

    var wholesale_enable: Boolean,

    var price_q: ArrayList<Product.PriceQuantity>?
) : Parcelable {
    /**
     * Gives a fresh item defaults: empty ids and texts, zero money fields, state new_, created_at
     * set to now and section_hms_time taken from the current time.
     */
    constructor() : this(
        "", // bill_id
        null, // product_id
        "", // product_name
        ArrayList(),
        BillItemState.new_,
        null,

        0.0, // qty
        0.0, // price
        0.0, // amount
        0.0, // cost
        0.0, // amount_cost
        0.0, // tax

        Date(), // created_at
        null,
        "", // desc
        null,
        Date().toHmsInt(),
        false,
        ArrayList()
    )

    /**
     * Reading loses nulls: a null bill_id, product_id, product_name or desc comes back as an empty
     * string, a missing state as new_, and any null number as 0.0 or 0, so a null last_stock_count
     * returns as 0.0. BillItemState.valueOf throws on a name it does not know.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.createTypedArrayList(Product.Ingredient.CREATOR),
        BillItemState.valueOf(parcel.readString() ?: BillItemState.new_.name),
        parcel.readDoubleOrZero(),
        parcel.readDoubleOrZero(),
        parcel.readDoubleOrZero(),
        parcel.readDoubleOrZero(),
        parcel.readDoubleOrZero(),
        parcel.readDoubleOrZero(),
        parcel.readDoubleOrZero(),
        DateTimeUtils.fromISO8601UTC(parcel.readString()),
        DateTimeUtils.fromISO8601UTC(parcel.readString()),
        parcel.readString() ?: "",
        parcel.readString() ,
        parcel.readIntOrZero(),
        parcel.readByte() != 0.toByte(),
        parcel.createTypedArrayList(Product.PriceQuantity.CREATOR)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeString(bill_id)
        parcel.writeString(product_id )
        parcel.writeString(product_name )
        parcel.writeTypedList(product_ingredients)
        parcel.writeString(item_state?.name )
        // writeValue tags each value with its type and allows null, which readDoubleOrZero then
        // maps to zero.
        parcel.writeValue(last_stock_count )

        parcel.writeValue(qty)
        parcel.writeValue(price)
        parcel.writeValue(amount)
        parcel.writeValue(cost)
        parcel.writeValue(amount_cost)
        parcel.writeValue(tax)

        // Dates are written as ISO 8601 UTC strings and parsed back by
        // DateTimeUtils.fromISO8601UTC in the read constructor.
        parcel.writeString(DateTimeUtils.toISO8601UTC(created_at))
        parcel.writeString(DateTimeUtils.toISO8601UTC(checkout_at ))
        parcel.writeString(desc )
        parcel.writeString(image_url )
        parcel.writeValue(section_hms_time )
        // The boolean is written as a single byte, 1 or 0, and read back as true for any nonzero
        // byte.
        parcel.writeByte(if (wholesale_enable) 1 else 0)
        parcel.writeTypedList(price_q)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BillItem> {
        override fun createFromParcel(parcel: Parcel): BillItem {
            return BillItem(parcel)
        }

        override fun newArray(size: Int): Array<BillItem?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * readValue returns null where null was written, and that case yields 0.0; for example, a null tax
 * arrives as 0.0.
 */
private fun Parcel.readDoubleOrZero(): Double {
    return (readValue(Double::class.java.classLoader) ?: 0.0) as Double
}

private fun Parcel.readIntOrZero(): Int {
    return (readValue(Int::class.java.classLoader) ?: 0) as Int
}
