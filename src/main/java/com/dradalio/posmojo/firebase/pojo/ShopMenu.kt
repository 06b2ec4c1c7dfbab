/*
 * Models a branch's shop menu and carries it between screens in a Parcel. The date crosses the
 * Parcel as an ISO 8601 UTC string built by DateTimeUtils, and the Parcel constructor parses it
 * back. Both methods must therefore keep the same field order and the same date format.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.libs.DateTimeUtils
import java.util.Date

/**
 * A shop-menu document of br/{branchId}/shop_menu. The repository stamps updated_at when an
 * existing document is saved again.
 */
data class ShopMenu(
    var name: String? = null,
    var contact_name: String? = null,
    var contact_phone_number: String? = null,
    var desc: String? = null,
    var image_url: String? = null,
    var updated_at: Date? = null
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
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
        // updated_at goes out as text. The matching fromISO8601UTC call in the Parcel constructor
        // turns it back into a Date.
        parcel.writeString(DateTimeUtils.toISO8601UTC(updated_at))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShopMenu> {
        override fun createFromParcel(parcel: Parcel): ShopMenu {
            return ShopMenu(parcel)
        }

        override fun newArray(size: Int): Array<ShopMenu?> {
            return arrayOfNulls(size)
        }
    }
}
