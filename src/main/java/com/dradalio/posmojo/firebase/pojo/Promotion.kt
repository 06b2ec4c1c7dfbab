/*
 * Holds a promotion record that is stored in Firestore and passed between Android components as a
 * Parcelable, along with its nested detail rows and its type enum. The slug of the promotion type
 * drives getPromotionDetailText, which builds a short Thai description from the condition and
 * reward amounts. The Parcel constructor reads fields in the exact order writeToParcel writes
 * them. Both sides fall back to the shared defaultPromotionType when the type is missing, so the
 * two must change together.
 */
package com.dradalio.posmojo.firebase.pojo

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.Exclude
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextView
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import com.dradalio.posmojo.statics.Currency
import java.util.Date

/**
 * cause_detail and perform_detail hold per-product quantities for the condition and reward sides.
 * volume_cause and volume_perform hold the amounts used when a side is money based.
 */
data class Promotion(
     var name: String?,
     var desc: String?,
     var cause_detail: ArrayList<PromotionDetail>?,
     var perform_detail: ArrayList<PromotionDetail>?,
     var promotion_type: PromotionType?,
     var volume_cause: Double?,
     var volume_perform: Double?,
     var start_at: Date?,
     var end_at: Date?,
     var created_at: Date?,
     var deleted_at: Date?,
     var on_active: Boolean?
) : Parcelable {

    /**
     * Firestore's object mapping needs a no-argument constructor. Every field starts null except
     * on_active, which starts false.
     */
    constructor() :
            this(null, null, null, null, null, null, null, null, null, null, null, false)

    /**
     * A null type string becomes defaultPromotionType, and on_active is true only for a nonzero
     * byte.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.createTypedArrayList(PromotionDetail.CREATOR),
        parcel.createTypedArrayList(PromotionDetail.CREATOR),
        PromotionType.valueOf(parcel.readString() ?:defaultPromotionType.name),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        DateTimeUtils.fromISO8601UTC(parcel.readString()),
        DateTimeUtils.fromISO8601UTC(parcel.readString()),
        DateTimeUtils.fromISO8601UTC(parcel.readString()),
        DateTimeUtils.fromISO8601UTC(parcel.readString()),
        parcel.readByte() != 0.toByte()
    ) {
    }

    /**
     * A null promotion_type is written as the default's name, so it reads back as that default
     * type. A null on_active is written as 0 and reads back as false.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(desc)
        parcel.writeTypedList(cause_detail)
        parcel.writeTypedList(perform_detail)
        parcel.writeString(promotion_type?.name?: defaultPromotionType.name)
        parcel.writeValue(volume_cause)
        parcel.writeValue(volume_perform)
        parcel.writeString(DateTimeUtils.toISO8601UTC(start_at))
        parcel.writeString(DateTimeUtils.toISO8601UTC(end_at))
        parcel.writeString(DateTimeUtils.toISO8601UTC(created_at))
        parcel.writeString(DateTimeUtils.toISO8601UTC(deleted_at))
        parcel.writeByte(if (on_active == true) 1 else 0)
    }

    @Exclude
    fun getPromotionDetailText(context: Context, currency: Currency): String {
        val out = ArrayList<String>()

        // slug parts: [0] cause kind, [1] perform kind, [2] variant
        var slugAmount = promotion_type!!.slug.split("_")

        if (slugAmount[0] == "p") {
            out.add("ซื้อสินค้าครบ ${this.cause_detail?.sumByDouble { (it.qty ?: 0.0) }.toForTextView()} ชิ้น")
        } else {
            // Only money-based conditions reach here. The d variant (m_m_d) uses the per-each
            // wording, while the o and p variants use the from-amount wording.
            if (slugAmount[2] == "d") {
                out.add("ซื้อสินค้าครบทุกๆ  ${(this.volume_cause?:0.0).formatCurrencyWithSuffix(currency)}")
            } else {
                out.add("ซื้อสินค้าตั้งแต่ ${(this.volume_cause?:0.0).formatCurrencyWithSuffix(currency)}")
            }
        }

        // For a product reward, variant a states the summed perform quantity, and any other
        // variant asks the buyer to choose one item.
        if (slugAmount[1] == "p") {
            if (slugAmount[2] == "a") {
                out.add("แถมของ ${this.perform_detail?.sumByDouble { (it.qty ?: 0.0) }.toForTextView()} อย่าง")
            } else {
                out.add("เลือกของแถม 1 อย่าง")
            }
        } else {
            // For a money reward, variant p shows volume_perform as a percentage and the others
            // show it as a currency amount. For example, m_m_p with volume_perform 10 shows 10
            // followed by %.
            if (slugAmount[2] == "p") {
                out.add("รับส่วนลด ${(this.volume_perform ?: 0.0).toForTextView()} %")
            } else {
                out.add("รับส่วนลด ${(this.volume_perform?:0.0).formatCurrencyWithSuffix(currency)}")

            }
        }

        return out.joinToString(" ")
    }

    /**
     * The slug joins the condition kind, the reward kind and the variant with underscores, in the
     * form that getPromotionDetailText splits.
     */
    enum class PromotionType(val descResourceId: Int,val slug:String) {
        money_discount_one(R.string.promotion_type_m_m_o,"m_m_o"),
        money_discount(R.string.promotion_type_m_m_d,"m_m_d"),
        money_discount_percent(R.string.promotion_type_m_m_p,"m_m_p"),
        money_free_product_all(R.string.promotion_type_m_p_a,"m_p_a"),
        money_free_product_one(R.string.promotion_type_m_p_o,"m_p_o"),
        product_discount(R.string.promotion_type_p_m_d,"p_m_d"),
        product_discount_percent(R.string.promotion_type_p_m_p,"p_m_p"),
        product_free_product_all(R.string.promotion_type_p_p_a,"p_p_a"),
        product_free_product_one(R.string.promotion_type_p_p_o,"p_p_o");

        fun getString(context: Context): String {
            return context.getString(descResourceId)
        }
    }


    /**
     * No file descriptors are written, so this returns 0.
     */
    override fun describeContents(): Int {
        return 0
    }



    companion object CREATOR : Parcelable.Creator<Promotion> {
        /**
         * This lists all nine types in declaration order.
         */
        val promotionTypeList: ArrayList<PromotionType> = arrayListOf(
            PromotionType.money_discount_one,
            PromotionType.money_discount,
            PromotionType.money_discount_percent,
            PromotionType.money_free_product_all,
            PromotionType.money_free_product_one,
            PromotionType.product_discount,
            PromotionType.product_discount_percent,
            PromotionType.product_free_product_all,
            PromotionType.product_free_product_one
        )
        /**
         * This is mutable and read by both parcel directions, so changing it changes what a
         * missing type reads back as.
         */
        var defaultPromotionType  = PromotionType.product_free_product_all

        override fun createFromParcel(parcel: Parcel): Promotion {
            return Promotion(parcel)
        }

        override fun newArray(size: Int): Array<Promotion?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Each instance is one product and quantity line. A null qty counts as 0 in the summed
     * quantities.
     */
    data class PromotionDetail(
        var product_id: String?,
        var qty: Double?
    ) : Parcelable {

        constructor() : this(null, null)

        /**
         * The field order must match writeToParcel: the id first, then qty written as a boxed
         * value so null survives.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readValue(Double::class.java.classLoader) as? Double
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(product_id)
            parcel.writeValue(qty)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<PromotionDetail> {
            override fun createFromParcel(parcel: Parcel): PromotionDetail {
                return PromotionDetail(parcel)
            }

            override fun newArray(size: Int): Array<PromotionDetail?> {
                return arrayOfNulls(size)
            }
        }

    }


}
