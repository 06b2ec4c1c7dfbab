package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class AddressBookRow(var id: String?, var data: AddressBook) : Parcelable {

    constructor() : this(null, AddressBook())

    /**
     * Reads id and then data, matching writeToParcel. A missing AddressBook falls back to an empty
     * one, so data is never null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(AddressBook::class.java.classLoader) ?: AddressBook()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AddressBookRow> {
        override fun createFromParcel(parcel: Parcel): AddressBookRow {
            return AddressBookRow(parcel)
        }

        override fun newArray(size: Int): Array<AddressBookRow?> {
            return arrayOfNulls(size)
        }
    }
}
