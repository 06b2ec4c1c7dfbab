package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class ShopMenuRow(var id: String?, var data: ShopMenu) : Parcelable {

    constructor() : this(null, ShopMenu())

    /**
     * Reads id and then data, matching writeToParcel. A missing ShopMenu falls back to an empty
     * one, so data is never null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(ShopMenu::class.java.classLoader) ?: ShopMenu()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShopMenuRow> {
        override fun createFromParcel(parcel: Parcel): ShopMenuRow {
            return ShopMenuRow(parcel)
        }

        override fun newArray(size: Int): Array<ShopMenuRow?> {
            return arrayOfNulls(size)
        }
    }
}
