/*
 * Wraps a Promotion with its id so the pair can pass through an Android Parcel, and builds a
 * multi-line text summary of the promotion. The parcel constructor reads back in the order
 * writeToParcel writes: the id string first, then the nested Promotion.
 */
package com.dradalio.posmojo.firebase.pojo

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.dradalio.base.toHumanDate
import com.dradalio.posmojo.statics.Currency

data class PromotionRow(
        var id: String?,
        var data: Promotion) : Parcelable {

    constructor() : this(null, Promotion())

    /**
     * A null nested parcelable becomes an empty Promotion, so data is never null after
     * unparcelling.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readParcelable<Promotion>(Promotion::class.java.classLoader) ?: Promotion()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }


    /**
     * {promotion name}
     * {Discount detail}
     * {start_at}-{end_at}
     */
    fun toText(context: Context, currency: Currency): String {
        val txt = ArrayList<String>()
        // Any exception ends collection early, such as a null name or start_at hitting !!, and the
        // lines gathered so far are still returned; with name "A", desc null, promotion_type null
        // and start_at null the result is just "A".
        try {
            txt.add(data.name!!)
            if (data.desc != null) {
                txt.add(data.desc!!)
            }
            if (data.promotion_type != null) {
                txt.add(data.getPromotionDetailText(context, currency))
            }
            txt.add("${data.start_at!!.toHumanDate()} - ${data.end_at!!.toHumanDate()}")
        } catch (e: Exception) {
        }
        return txt.joinToString("\n")
    }

    companion object CREATOR : Parcelable.Creator<PromotionRow> {
        override fun createFromParcel(parcel: Parcel): PromotionRow {
            return PromotionRow(parcel)
        }

        override fun newArray(size: Int): Array<PromotionRow?> {
            return arrayOfNulls(size)
        }
    }
}
