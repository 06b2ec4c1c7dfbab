/*
 * Pairs a string id with a ShiftSales record and makes the pair Parcelable by writing the id and
 * then the nested record, which the Parcel constructor reads back in that order.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class ShiftSalesRow(
    var id: String?,
    var data: ShiftSales

) : Parcelable {

    /**
     * If the nested record comes back null, an empty ShiftSales is used instead, so data is never
     * null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable<ShiftSales>(ShiftSales::class.java.classLoader) ?: ShiftSales()
    )

    constructor() : this(
        null,
        ShiftSales()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShiftSalesRow> {
        override fun createFromParcel(parcel: Parcel): ShiftSalesRow {
            return ShiftSalesRow(parcel)
        }

        override fun newArray(size: Int): Array<ShiftSalesRow?> {
            return arrayOfNulls(size)
        }
    }
}
