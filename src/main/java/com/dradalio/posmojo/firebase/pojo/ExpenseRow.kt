/*
 * ExpenseRow pairs a nullable id with its Expense and parcels both, nesting the Expense through
 * its own writeToParcel and CREATOR.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class ExpenseRow constructor(
        var id: String?,
        var data: Expense
) : Parcelable {
    /**
     * Reads the id and then the Expense, in write order. If no Expense is read, an empty Expense()
     * takes its place, so data is never null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(Expense::class.java.classLoader)?:Expense()
    )

    constructor():this(null, Expense())

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data,flags)
    }

    companion object CREATOR : Parcelable.Creator<ExpenseRow> {
        override fun createFromParcel(parcel: Parcel): ExpenseRow {
            return ExpenseRow(parcel)
        }

        override fun newArray(size: Int): Array<ExpenseRow?> {
            return arrayOfNulls(size)
        }
    }


}
