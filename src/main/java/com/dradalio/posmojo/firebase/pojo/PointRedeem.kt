/*
 * Holds one point redemption record (when, which business and branch, which officer and customer,
 * how many points, plus free JSON text) and lets it travel inside an Android Parcel. writeToParcel
 * and the Parcel constructor must handle the ten fields in the same order. The date is carried as
 * a string made by DateTimeUtils, and points are carried as a boxed value so that null survives.
 * The no-argument constructor supplies the default values.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.libs.DateTimeUtils
import java.util.Date

data class PointRedeem(
    var created_at: Date?,
    var business_id: String?,
    var branch_id: String?,
    var user_id_officer: String?,
    var customer_id: String?,
    var user_id_customer: String?,
    var redeem_type: RedeemType?,
    var desc: String?,
    var points: Double?,
    var json_data: String?
) : Parcelable {

    fun getData(){
    }

    /**
     * Reads fields in the order writeToParcel wrote them. A date that DateTimeUtils gives back as
     * null becomes the current time. A missing type name falls back to reward.
     */
    constructor(parcel: Parcel) : this(
        DateTimeUtils.fromISO8601UTC(parcel.readString()) ?: Date(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        RedeemType.valueOf(parcel.readString() ?: RedeemType.reward.name),
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString()
    ) {
    }

    /**
     * Every field is null except created_at, which is set to the current time.
     */
    constructor() : this(
        Date(),
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(DateTimeUtils.toISO8601UTC(created_at))
        parcel.writeString(business_id)
        parcel.writeString(branch_id)
        parcel.writeString(user_id_officer)
        parcel.writeString(customer_id)
        parcel.writeString(user_id_customer)
        // A null redeem_type is written as reward, so after a round trip it reads back as reward,
        // not null.
        parcel.writeString(redeem_type?.name ?: RedeemType.reward.name)
        parcel.writeString(desc)
        // writeValue keeps a null points distinct from 0.0, which writeDouble could not do.
        parcel.writeValue(points)
        parcel.writeString(json_data)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PointRedeem> {
        override fun createFromParcel(parcel: Parcel): PointRedeem {
            return PointRedeem(parcel)
        }

        override fun newArray(size: Int): Array<PointRedeem?> {
            return arrayOfNulls(size)
        }
    }

    enum class RedeemType{
        reward
    }

}
