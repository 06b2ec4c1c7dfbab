/*
 * Pairs a PointRedeem with an optional id string and parcels the pair, nesting the PointRedeem's
 * own parcel form inside.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class PointRedeemRow(
    var id: String?,
    var data: PointRedeem
) : Parcelable {
    constructor() : this(
        null,
        PointRedeem()
    )

    /**
     * If the nested PointRedeem reads back as null, an empty PointRedeem() with created_at set to
     * now stands in, so data is never null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable<PointRedeem>(PointRedeem::class.java.classLoader) ?: PointRedeem()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // This must stay after the id to match the read order in the Parcel constructor.
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PointRedeemRow> {
        override fun createFromParcel(parcel: Parcel): PointRedeemRow {
            return PointRedeemRow(parcel)
        }

        override fun newArray(size: Int): Array<PointRedeemRow?> {
            return arrayOfNulls(size)
        }
    }
}
