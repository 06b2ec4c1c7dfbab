package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class StorageLocationRow(var id: String?, var data: StorageLocation) : Parcelable {

    constructor() : this(null, StorageLocation())

    /**
     * Reads id and then data, matching writeToParcel. A missing StorageLocation falls back to an empty
     * one, so data is never null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(StorageLocation::class.java.classLoader) ?: StorageLocation()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StorageLocationRow> {
        override fun createFromParcel(parcel: Parcel): StorageLocationRow {
            return StorageLocationRow(parcel)
        }

        override fun newArray(size: Int): Array<StorageLocationRow?> {
            return arrayOfNulls(size)
        }
    }
}
