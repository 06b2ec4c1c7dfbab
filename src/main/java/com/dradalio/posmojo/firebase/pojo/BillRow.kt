/*
 * Pairs a Bill with a nullable id so the pair can cross Android component boundaries as a
 * Parcelable.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class BillRow(
        var id : String?,

        var data: Bill) : Parcelable {


    /**
     * Reads the id, then the bill, in the order writeToParcel writes them. A null bill falls back
     * to an empty Bill.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readParcelable(Bill::class.java.classLoader) ?: Bill()
    ) {
    }

    /**
     * Gives a row with no id that wraps an empty Bill.
     */
    constructor() : this(null, Bill())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }


    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BillRow> {
        override fun createFromParcel(parcel: Parcel): BillRow {
            return BillRow(parcel)
        }

        override fun newArray(size: Int): Array<BillRow?> {
            return arrayOfNulls(size)
        }
    }


}
