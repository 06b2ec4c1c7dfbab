/*
 * Holds one seller's shift record (opening time and money, income, closing time, acts, expected,
 * actual and difference amounts, a closing note and a closed flag) plus its nested ShiftAct
 * entries, and makes both Parcelable. Each type's writeToParcel writes its fields in a fixed
 * order, and its Parcel constructor reads them back in that same order, so the two must change
 * together. Dates travel as ISO 8601 UTC strings through DateTimeUtils, nullable numbers as boxed
 * values, and the boolean as one byte.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.libs.DateTimeUtils
import java.util.Date

data class ShiftSales(

    var user_id_seller: String?,

    var seller_name: String?,

    var opened_at: Date?,

    var open_money: Double?,

    var income_money: Double?,

    var closed_at: Date?,

    var act_money: Double?,

    var act_details: ArrayList<ShiftAct>?,

    var expect_money: Double?,

    var actual_money: Double?,

    var diff_money: Double?,

    var close_desc: String?,

    var state_close: Boolean


) : Parcelable {

    /**
     * Builds an instance with every field null, an empty act list and state_close false.
     */
    constructor() : this(
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        ArrayList(),
        null,
        null,
        null,
        null,
        false
    )

    /**
     * Reads fields in the order writeToParcel writes them, and a mismatch misaligns every later
     * read. Using readValue with as? Double returns a null written by writeValue as null rather
     * than as zero.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        DateTimeUtils.fromISO8601UTC(parcel.readString()),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        DateTimeUtils.fromISO8601UTC(parcel.readString()),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.createTypedArrayList(ShiftAct.CREATOR),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString(),
        parcel.readByte() != 0.toByte()
    )

    /**
     * A null act_details goes through writeTypedList as a marker that createTypedArrayList reads
     * back as null, so it does not turn into an empty list.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(user_id_seller)
        parcel.writeString(seller_name)
        parcel.writeString(DateTimeUtils.toISO8601UTC(opened_at))
        parcel.writeValue(open_money)
        parcel.writeValue(income_money)
        parcel.writeString(DateTimeUtils.toISO8601UTC(closed_at))
        parcel.writeValue(act_money)
        parcel.writeTypedList(act_details)
        parcel.writeValue(expect_money)
        parcel.writeValue(actual_money)
        parcel.writeValue(diff_money)
        parcel.writeString(close_desc)
        // Stored as 1 or 0, and the reader treats any nonzero byte as true.
        parcel.writeByte(if (state_close) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShiftSales> {
        override fun createFromParcel(parcel: Parcel): ShiftSales {
            return ShiftSales(parcel)
        }

        override fun newArray(size: Int): Array<ShiftSales?> {
            return arrayOfNulls(size)
        }
    }


    /**
     * One money entry within a shift, with its title, amount and creation time, parcelled under
     * the same ordering rule as ShiftSales.
     */
    data class ShiftAct(

        var title: String?,

        var money: Double?,

        var created_at: Date?

    ) : Parcelable {

        constructor() : this(
            null,
            null,
            null
        )

        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readValue(Double::class.java.classLoader) as? Double,
            DateTimeUtils.fromISO8601UTC(parcel.readString())
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(title)
            parcel.writeValue(money)
            parcel.writeString(DateTimeUtils.toISO8601UTC(created_at))
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<ShiftAct> {
            override fun createFromParcel(parcel: Parcel): ShiftAct {
                return ShiftAct(parcel)
            }

            override fun newArray(size: Int): Array<ShiftAct?> {
                return arrayOfNulls(size)
            }
        }
    }
}
