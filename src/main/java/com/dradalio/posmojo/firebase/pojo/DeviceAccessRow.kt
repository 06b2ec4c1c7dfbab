/*
 * Pairs a record id with its DeviceAccess data so both travel as one Parcelable. The id is written
 * first, then the nested object, and the Parcel constructor reads them back in that same order.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class DeviceAccessRow(var id: String?,
                           var data: DeviceAccess) : Parcelable {

    constructor() : this(null, DeviceAccess())

    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readParcelable(DeviceAccess::class.java.classLoader) ?: DeviceAccess()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DeviceAccessRow> {
        override fun createFromParcel(parcel: Parcel): DeviceAccessRow {
            return DeviceAccessRow(parcel)
        }

        override fun newArray(size: Int): Array<DeviceAccessRow?> {
            return arrayOfNulls(size)
        }
    }
}
