/*
 * Holds an item unit with an optional integer id, a name and a creation time, and moves it through
 * an Android Parcel. Writing and reading follow one order: the id, then the name, then the date as
 * text from DateTimeUtils.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.libs.DateTimeUtils
import java.util.Date

data class ItemUnit(var id: Int?,
                    var name: String?,
                    var created_at: Date?
) : Parcelable {

    /**
     * The no-argument form stamps created_at with the current time.
     */
    constructor() : this(null, null, Date())

    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString() ?: "",
        DateTimeUtils.fromISO8601UTC(parcel.readString())) {

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeString(DateTimeUtils.toISO8601UTC(this.created_at))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ItemUnit> {
        override fun createFromParcel(parcel: Parcel): ItemUnit {
            return ItemUnit(parcel)
        }

        override fun newArray(size: Int): Array<ItemUnit?> {
            return arrayOfNulls(size)
        }
    }
}
