/*
 * Pairs a string id with an ExpenseTemplate payload so both can travel through an Android Parcel.
 * The writer and the Parcel constructor must keep one order: the id first, then the nested
 * parcelable.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class ExpenseTemplateRow(var id: String?, var data: ExpenseTemplate) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readParcelable(ExpenseTemplate::class.java.classLoader) ?: ExpenseTemplate()) {
    }

    constructor() : this(null, ExpenseTemplate())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExpenseTemplateRow> {
        override fun createFromParcel(parcel: Parcel): ExpenseTemplateRow {
            return ExpenseTemplateRow(parcel)
        }

        override fun newArray(size: Int): Array<ExpenseTemplateRow?> {
            return arrayOfNulls(size)
        }
    }
}
