package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

/**
 * A storage-location document of br/{branchId}/storage_location. id is a running number the
 * repository gives on save.
 */
data class StorageLocation(
    var id: Int? = null,
    var name: String? = null,
    var desc: String? = null
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue keeps a null id distinct from 0.
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeString(desc)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StorageLocation> {
        override fun createFromParcel(parcel: Parcel): StorageLocation {
            return StorageLocation(parcel)
        }

        override fun newArray(size: Int): Array<StorageLocation?> {
            return arrayOfNulls(size)
        }
    }
}
