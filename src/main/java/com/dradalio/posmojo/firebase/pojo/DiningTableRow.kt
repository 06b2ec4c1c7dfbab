/*
 * Wraps a DiningTable with its id as one Parcelable, writing the id and then the nested table and
 * reading them back in the same order.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class DiningTableRow(var id: String?,
                           var data: DiningTable): Parcelable {

    constructor() : this(null, DiningTable())

    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readParcelable(DiningTable::class.java.classLoader) ?: DiningTable()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DiningTableRow> {
        override fun createFromParcel(parcel: Parcel): DiningTableRow {
            return DiningTableRow(parcel)
        }

        override fun newArray(size: Int): Array<DiningTableRow?> {
            return arrayOfNulls(size)
        }
    }
}
