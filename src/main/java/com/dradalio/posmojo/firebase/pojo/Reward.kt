/*
 * Describes a points-based reward with text, image URLs, an active flag and four dates, and moves
 * it through an Android Parcel or into JSON via Gson. Dates travel as ISO 8601 UTC strings through
 * DateTimeUtils and are parsed back with the same helper. Nullable numbers and booleans use
 * writeValue and readValue, so a null survives the round trip.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.dradalio.libs.DateTimeUtils
import java.util.Date

data class Reward(
        var name: String?,
        var desc: String?,
        var image_intro_url: String?,
        var image_full_url: String?,
        var points: Double?,
        var on_active: Boolean?,
        var created_at: Date?,
        var updated_at: Date?,
        var start_at: Date?,
        var end_at: Date?) : Parcelable {

    /**
     * Only created_at gets a value, the current time; every other field starts null.
     */
    constructor() : this(null, null, null, null, null, null, Date(), null, null, null) {

    }

    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Double::class.java.classLoader) as? Double,
            parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
            DateTimeUtils.fromISO8601UTC(parcel.readString()),
            DateTimeUtils.fromISO8601UTC(parcel.readString()),
            DateTimeUtils.fromISO8601UTC(parcel.readString()),
            DateTimeUtils.fromISO8601UTC(parcel.readString())) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(desc)
        parcel.writeString(image_intro_url)
        parcel.writeString(image_full_url)
        parcel.writeValue(points)
        parcel.writeValue(on_active)
        parcel.writeString(DateTimeUtils.toISO8601UTC(created_at))
        parcel.writeString(DateTimeUtils.toISO8601UTC(updated_at))
        parcel.writeString(DateTimeUtils.toISO8601UTC(start_at))
        parcel.writeString(DateTimeUtils.toISO8601UTC(end_at))
    }

    fun toJson(): String = Gson().toJson(this).toString()

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Reward> {
        override fun createFromParcel(parcel: Parcel): Reward {
            return Reward(parcel)
        }

        override fun newArray(size: Int): Array<Reward?> {
            return arrayOfNulls(size)
        }
    }
}
