/*
 * Holds five nullable text fields (merchant_name, biller_id, biller_code, store_id and
 * terminal_id) and moves them through an Android Parcel as five strings.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class LugentPayConfig(
        var merchant_name: String?,
        var biller_id: String?,
        var biller_code: String?,
        var store_id: String?,
        var terminal_id: String?
) : Parcelable {

    /**
     * Every field starts as null, and the row wrapper uses this as its default.
     */
    constructor() : this(null, null, null, null, null)

    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    /**
     * The fields are written in declaration order, and the Parcel constructor reads them back in
     * that same order. Reordering either side would swap values between fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(merchant_name)
        parcel.writeString(biller_id)
        parcel.writeString(biller_code)
        parcel.writeString(store_id)
        parcel.writeString(terminal_id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LugentPayConfig> {
        override fun createFromParcel(parcel: Parcel): LugentPayConfig {
            return LugentPayConfig(parcel)
        }

        override fun newArray(size: Int): Array<LugentPayConfig?> {
            return arrayOfNulls(size)
        }
    }
}
