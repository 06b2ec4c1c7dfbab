/*
 * Pairs an id with a Reward for passing through an Android Parcel, writing the id and then the
 * nested Reward and reading them back in the same order.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class RewardRow(
        var id: String?,
        var data: Reward) : Parcelable {
    /**
     * A missing nested Reward becomes a fresh one with only created_at set, keeping data non-null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readParcelable<Reward>(Reward::class.java.classLoader) ?: Reward()) {
    }

    constructor() : this(null, Reward())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RewardRow> {
        override fun createFromParcel(parcel: Parcel): RewardRow {
            return RewardRow(parcel)
        }

        override fun newArray(size: Int): Array<RewardRow?> {
            return arrayOfNulls(size)
        }
    }
}
