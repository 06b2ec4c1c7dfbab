/*
 * Holds a user's profile: an id, a name and birth date text, the display name, email, phone and
 * photo URL taken from Firebase, and three timestamps. The Parcel constructor and writeToParcel
 * carry the ten fields in one fixed order. The seven text fields go as plain strings, and the
 * three dates go as strings made by DateTimeUtils. The no-argument constructor leaves every field
 * null.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.libs.DateTimeUtils
import java.util.Date

data class PointzUser(
var user_id: String?,
var name: String?,

var date_of_birth: String?,

//firebase_display_name = Nama User dari firebase
var firebase_display_name: String?,

//firebase_email = Email User dari firebase
var firebase_email: String?,

//firebase_phone_number = Phone User dari firebase
var firebase_phone_number: String?,

//firebase_photo_url = Photo Url firebase
var firebase_photo_url: String?,

//last_access_at = Last Access
var last_access_at: Date?,

var created_at: Date?,

//updated_at = Update terakhir
var updated_at: Date?
) : Parcelable {
    constructor() : this(
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    )

    /**
     * Reads in the order of writeToParcel. Unlike PointRedeem, the dates get no fallback, so
     * whatever DateTimeUtils returns for each stored string is used as it is.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        DateTimeUtils.fromISO8601UTC(parcel.readString()),
        DateTimeUtils.fromISO8601UTC(parcel.readString()),
        DateTimeUtils.fromISO8601UTC(parcel.readString())
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(user_id)
        parcel.writeString(name)
        parcel.writeString(date_of_birth)
        parcel.writeString(firebase_display_name)
        parcel.writeString(firebase_email)
        parcel.writeString(firebase_phone_number)
        parcel.writeString(firebase_photo_url)
        // The three dates are written last, so the constructor must turn the last three strings
        // back into dates with DateTimeUtils.fromISO8601UTC, in this same order.
        parcel.writeString(DateTimeUtils.toISO8601UTC(last_access_at))
        parcel.writeString(DateTimeUtils.toISO8601UTC(created_at))
        parcel.writeString(DateTimeUtils.toISO8601UTC(updated_at))
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this object through the CREATOR name to rebuild a PointzUser. newArray
     * gives the typed array of nulls that Parcelable arrays need.
     */
    companion object CREATOR : Parcelable.Creator<PointzUser> {
        override fun createFromParcel(parcel: Parcel): PointzUser {
            return PointzUser(parcel)
        }

        override fun newArray(size: Int): Array<PointzUser?> {
            return arrayOfNulls(size)
        }
    }
}
