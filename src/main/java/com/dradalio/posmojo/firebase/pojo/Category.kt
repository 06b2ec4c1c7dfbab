package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.libs.DateTimeUtils
import java.util.Date

/**
 * A category document of b/{businessId}/categories. id is the running number products refer to
 * (Product.category_id); the repository gives the next free one on save.
 */
data class Category(
    var id: Int? = null,
    var name: String? = null,
    var desc: String? = null,
    var image_url: String? = null,
    var search_text: String? = null,
    var updated_at: Date? = null
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        DateTimeUtils.fromISO8601UTC(parcel.readString())
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue keeps a null id distinct from 0.
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeString(desc)
        parcel.writeString(image_url)
        parcel.writeString(search_text)
        parcel.writeString(DateTimeUtils.toISO8601UTC(updated_at))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Category> {
        override fun createFromParcel(parcel: Parcel): Category {
            return Category(parcel)
        }

        override fun newArray(size: Int): Array<Category?> {
            return arrayOfNulls(size)
        }
    }
}
