package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

/**
 * One order round of a bill: the hms time (as Date.toHmsInt gives it) that its items carry in
 * section_hms_time, and the ids of those items.
 */
data class BillSection(
    var bill_section_hms_time: Int? = null,
    var bill_items: ArrayList<String>? = ArrayList()
) : Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them. A null time or list stays null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.createStringArrayList()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(bill_section_hms_time)
        parcel.writeStringList(bill_items)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BillSection> {
        override fun createFromParcel(parcel: Parcel): BillSection {
            return BillSection(parcel)
        }

        override fun newArray(size: Int): Array<BillSection?> {
            return arrayOfNulls(size)
        }
    }
}
