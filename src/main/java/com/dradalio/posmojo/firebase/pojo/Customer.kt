package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/**
 * A customer document: a loyalty user (user_id) linked to one business and branch, with the
 * points collected there. Points start at 0.0; every other field starts as null.
 */
data class Customer(
    var business_id: String? = null,
    var branch_id: String? = null,
    var user_id: String? = null,
    var name: String? = null,
    var desc: String? = null,
    var email: String? = null,
    var phone: String? = null,
    var points: Double? = 0.0,
    var created_at: Date? = null,
    var updated_at: Date? = null
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them. Nulls survive the round trip.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as Double?,
        parcel.readDate(),
        parcel.readDate()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(business_id)
        parcel.writeString(branch_id)
        parcel.writeString(user_id)
        parcel.writeString(name)
        parcel.writeString(desc)
        parcel.writeString(email)
        parcel.writeString(phone)
        parcel.writeValue(points)
        parcel.writeDate(created_at)
        parcel.writeDate(updated_at)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Customer> {
        override fun createFromParcel(parcel: Parcel): Customer {
            return Customer(parcel)
        }

        override fun newArray(size: Int): Array<Customer?> {
            return arrayOfNulls(size)
        }
    }
}

// A date travels as its time in milliseconds, or as a null value.
private fun Parcel.writeDate(date: Date?) {
    writeValue(date?.time)
}

private fun Parcel.readDate(): Date? {
    return (readValue(Long::class.java.classLoader) as Long?)?.let { Date(it) }
}
