package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class CustomerRow(var id: String?,
                       var data: Customer) : Parcelable {

    constructor() : this(null, Customer())

    /**
     * If the nested parcelable reads back as null, an empty Customer stands in so data stays
     * non-null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readParcelable(Customer::class.java.classLoader) ?: Customer()) {
    }

    /**
     * Writes id, then the nested Customer. The order must match the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CustomerRow> {
        override fun createFromParcel(parcel: Parcel): CustomerRow {
            return CustomerRow(parcel)
        }

        override fun newArray(size: Int): Array<CustomerRow?> {
            return arrayOfNulls(size)
        }
    }
}
