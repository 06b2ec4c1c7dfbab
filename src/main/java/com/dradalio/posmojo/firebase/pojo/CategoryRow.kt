package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class CategoryRow(var id: String?, var data: Category) : Parcelable {

    constructor() : this(null, Category())

    /**
     * Reads id and then data, matching writeToParcel. A missing Category falls back to an empty
     * one, so data is never null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(Category::class.java.classLoader) ?: Category()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CategoryRow> {
        override fun createFromParcel(parcel: Parcel): CategoryRow {
            return CategoryRow(parcel)
        }

        override fun newArray(size: Int): Array<CategoryRow?> {
            return arrayOfNulls(size)
        }
    }
}
