package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class ProductRow(var id: String?, var data: Product) : Parcelable {

    constructor() : this(null, Product())

    /**
     * Reads id and then data, matching writeToParcel. A missing product falls back to an empty
     * Product, so data is never null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(Product::class.java.classLoader) ?: Product()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProductRow> {
        override fun createFromParcel(parcel: Parcel): ProductRow {
            return ProductRow(parcel)
        }

        override fun newArray(size: Int): Array<ProductRow?> {
            return arrayOfNulls(size)
        }
    }
}
