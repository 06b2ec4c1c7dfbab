/*
 * Pairs a string id with a LugentPayConfig so both can cross a Parcel, with the id first and then
 * the nested config.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

/**
 * data is typed nullable, but both secondary constructors fill it with a config object. It holds
 * null only when null is passed to the primary constructor or assigned later.
 */
data class LugentPayConfigRow(var id: String?, var data: LugentPayConfig?) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readParcelable(LugentPayConfig::class.java.classLoader) ?: LugentPayConfig()) {
    }

    constructor() : this(null, LugentPayConfig())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LugentPayConfigRow> {
        override fun createFromParcel(parcel: Parcel): LugentPayConfigRow {
            return LugentPayConfigRow(parcel)
        }

        override fun newArray(size: Int): Array<LugentPayConfigRow?> {
            return arrayOfNulls(size)
        }
    }
}
