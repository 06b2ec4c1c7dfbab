/*
 * ExpenseTemplate holds a name, description, amount and image URL for an expense, and it can be
 * written to a Parcel or turned into a JSON string.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

data class ExpenseTemplate(
        var name: String?,
        var desc: String?,
        var amount: Double,
        var image_url: String?
) : Parcelable {
    constructor() : this(null, null, 0.0, null)
    /**
     * Fields are read in the same order writeToParcel writes them: name, desc, amount, then
     * image_url.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readString()) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(desc)
        parcel.writeDouble(amount)
        parcel.writeString(image_url)
    }

    /**
     * Gson writes each property under its field name and, with default settings, leaves out null
     * values. For example, a template built with the empty constructor gives {"amount":0.0}.
     */
    fun toJson(): String {
        return Gson().toJson(this).toString()
    }

    companion object CREATOR : Parcelable.Creator<ExpenseTemplate> {
        override fun createFromParcel(parcel: Parcel): ExpenseTemplate {
            return ExpenseTemplate(parcel)
        }

        override fun newArray(size: Int): Array<ExpenseTemplate?> {
            return arrayOfNulls(size)
        }
    }

}
