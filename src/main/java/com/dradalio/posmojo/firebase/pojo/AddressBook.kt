package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.libs.DateTimeUtils
import java.util.Date

/**
 * An address-book (supplier) document of b/{businessId}/address_book. name is not nullable: an
 * expense takes it as its address_book_name. The repository stamps updated_at when an existing
 * document is saved again.
 */
data class AddressBook(
    var name: String = "",
    var contact_name: String? = null,
    var contact_phone_number: String? = null,
    var desc: String? = null,
    var image_url: String? = null,
    var updated_at: Date? = null
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them. A null name comes back as "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        DateTimeUtils.fromISO8601UTC(parcel.readString())
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(contact_name)
        parcel.writeString(contact_phone_number)
        parcel.writeString(desc)
        parcel.writeString(image_url)
        parcel.writeString(DateTimeUtils.toISO8601UTC(updated_at))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AddressBook> {
        override fun createFromParcel(parcel: Parcel): AddressBook {
            return AddressBook(parcel)
        }

        override fun newArray(size: Int): Array<AddressBook?> {
            return arrayOfNulls(size)
        }
    }
}
