/*
 * Pairs an id with a PromptPayConfig so both can be parcelled together; the id is written first
 * and the nested config second, and reading follows that order.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class PromptPayConfigRow(
        var id: String?,
        var data: PromptPayConfig?) : Parcelable {
    /**
     * A null config read back is replaced by one holding empty strings, so data is non-null after
     * unparcelling even though its type allows null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readParcelable<PromptPayConfig>(PromptPayConfig::class.java.classLoader) ?: PromptPayConfig()) {
    }

    constructor() : this(null, PromptPayConfig())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PromptPayConfigRow> {
        override fun createFromParcel(parcel: Parcel): PromptPayConfigRow {
            return PromptPayConfigRow(parcel)
        }

        override fun newArray(size: Int): Array<PromptPayConfigRow?> {
            return arrayOfNulls(size)
        }
    }
}
