/*
 * Holds a dining table's name, description and creation time, parcelled as two strings plus an ISO
 * 8601 UTC string, and defines IdMain, whose constants each map to a string resource.
 */
package com.dradalio.posmojo.firebase.pojo

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import java.util.Date

data class DiningTable(var name: String?,
                       var desc: String?,
                       var created_at: Date?
): Parcelable {

    /**
     * Unlike the parcel path, this stamps created_at with the current time.
     */
    constructor() : this(null, null, Date())

    enum class IdMain(val resId: Int) {
        take_home(R.string.take_home),
        wait_table(R.string.wait_table);

        fun getString(context: Context): String {
            return context.getString(resId)
        }
    }

    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            DateTimeUtils.fromISO8601UTC(parcel.readString())
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(desc)
        // write date as String
        parcel.writeString(DateTimeUtils.toISO8601UTC(created_at))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DiningTable> {
        override fun createFromParcel(parcel: Parcel): DiningTable {
            return DiningTable(parcel)
        }

        override fun newArray(size: Int): Array<DiningTable?> {
            return arrayOfNulls(size)
        }
    }
}
