/*
 * Wraps an ItemUnit with a string id so both can pass through a Parcel. The id is written and read
 * before the nested ItemUnit, and both sides must keep that order.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class ItemUnitRow(var id: String?, var data: ItemUnit) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readParcelable(ItemUnit::class.java.classLoader) ?: ItemUnit()) {
    }

    constructor() : this(null, ItemUnit())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ItemUnitRow> {
        override fun createFromParcel(parcel: Parcel): ItemUnitRow {
            return ItemUnitRow(parcel)
        }

        override fun newArray(size: Int): Array<ItemUnitRow?> {
            return arrayOfNulls(size)
        }
    }
}
