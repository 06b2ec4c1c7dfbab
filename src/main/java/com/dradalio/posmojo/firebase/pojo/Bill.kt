package com.dradalio.posmojo.firebase.pojo

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.dradalio.posmojo.statics.BillState
import com.dradalio.posmojo.statics.PaymentMethod
import com.dradalio.posmojo.statics.QrPayType
import com.google.firebase.firestore.Exclude
import java.util.Date

/**
 * A bill document of a branch (branches/{branchId}/bills). Its items are separate bill_items
 * documents that carry its id in bill_id; money_amount, money_cost and qty are totals over them.
 *
 * The no-argument constructor gives an empty new bill: state new_, every amount 0.0, no sections,
 * created now. Firestore builds it that way and then sets what the document holds.
 */
data class Bill(
    var user_id_creator: String? = null,
    var user_name_creator: String? = null,
    var user_id_customer: String? = null,
    var customer_name: String? = null,
    // colour code such as "#E57373"
    var bill_color: String? = null,
    var bill_desc: String? = null,
    var bill_no: String? = null,
    var bill_state: BillState? = BillState.new_,
    var dining_table_id: String? = null,
    var dining_table_name: String? = null,

    var qty: Double? = 0.0,
    var money_amount: Double? = 0.0,
    var money_discount: Double? = 0.0,
    var money_discount_promotion: Double? = 0.0,
    var money_discount_wholesale: Double? = 0.0,
    var money_receive: Double? = 0.0,
    var money_change: Double? = 0.0,
    var money_income: Double? = 0.0,
    var money_cost: Double? = 0.0,
    var money_profit: Double? = 0.0,

    var payment_method: PaymentMethod? = null,
    var payment_qr_pay_type: QrPayType? = null,
    var payment_ref: String? = null,
    var promotion_id: String? = null,
    var promotion_detail_desc: String? = null,
    var wholesale_enable: Boolean = false,

    var section_count: Int? = 0,
    var sections: ArrayList<BillSection>? = ArrayList(),

    var created_at: Date? = Date(),
    var checkout_at: Date? = null,
    var canceled_at: Date? = null
) : Parcelable {

    /**
     * bill_color as a colour int, or null when the bill has no colour. Not stored.
     */
    @get:Exclude
    val billColorInt: Int?
        get() = bill_color?.let { Color.parseColor(it) }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Numbers, enums and dates go as
     * nullable values, so a null written is a null read.
     */
    constructor(parcel: Parcel) : this(
        user_id_creator = parcel.readString(),
        user_name_creator = parcel.readString(),
        user_id_customer = parcel.readString(),
        customer_name = parcel.readString(),
        bill_color = parcel.readString(),
        bill_desc = parcel.readString(),
        bill_no = parcel.readString(),
        bill_state = parcel.readString()?.let { BillState.valueOf(it) },
        dining_table_id = parcel.readString(),
        dining_table_name = parcel.readString(),

        qty = parcel.readValue(Double::class.java.classLoader) as Double?,
        money_amount = parcel.readValue(Double::class.java.classLoader) as Double?,
        money_discount = parcel.readValue(Double::class.java.classLoader) as Double?,
        money_discount_promotion = parcel.readValue(Double::class.java.classLoader) as Double?,
        money_discount_wholesale = parcel.readValue(Double::class.java.classLoader) as Double?,
        money_receive = parcel.readValue(Double::class.java.classLoader) as Double?,
        money_change = parcel.readValue(Double::class.java.classLoader) as Double?,
        money_income = parcel.readValue(Double::class.java.classLoader) as Double?,
        money_cost = parcel.readValue(Double::class.java.classLoader) as Double?,
        money_profit = parcel.readValue(Double::class.java.classLoader) as Double?,

        payment_method = parcel.readString()?.let { PaymentMethod.valueOf(it) },
        payment_qr_pay_type = parcel.readString()?.let { QrPayType.valueOf(it) },
        payment_ref = parcel.readString(),
        promotion_id = parcel.readString(),
        promotion_detail_desc = parcel.readString(),
        wholesale_enable = parcel.readByte() != 0.toByte(),

        section_count = parcel.readValue(Int::class.java.classLoader) as Int?,
        sections = parcel.createTypedArrayList(BillSection.CREATOR),

        created_at = (parcel.readValue(Long::class.java.classLoader) as Long?)?.let { Date(it) },
        checkout_at = (parcel.readValue(Long::class.java.classLoader) as Long?)?.let { Date(it) },
        canceled_at = (parcel.readValue(Long::class.java.classLoader) as Long?)?.let { Date(it) }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(user_id_creator)
        parcel.writeString(user_name_creator)
        parcel.writeString(user_id_customer)
        parcel.writeString(customer_name)
        parcel.writeString(bill_color)
        parcel.writeString(bill_desc)
        parcel.writeString(bill_no)
        parcel.writeString(bill_state?.name)
        parcel.writeString(dining_table_id)
        parcel.writeString(dining_table_name)

        parcel.writeValue(qty)
        parcel.writeValue(money_amount)
        parcel.writeValue(money_discount)
        parcel.writeValue(money_discount_promotion)
        parcel.writeValue(money_discount_wholesale)
        parcel.writeValue(money_receive)
        parcel.writeValue(money_change)
        parcel.writeValue(money_income)
        parcel.writeValue(money_cost)
        parcel.writeValue(money_profit)

        parcel.writeString(payment_method?.name)
        parcel.writeString(payment_qr_pay_type?.name)
        parcel.writeString(payment_ref)
        parcel.writeString(promotion_id)
        parcel.writeString(promotion_detail_desc)
        parcel.writeByte(if (wholesale_enable) 1 else 0)

        parcel.writeValue(section_count)
        parcel.writeTypedList(sections)

        // dates as their time in milliseconds
        parcel.writeValue(created_at?.time)
        parcel.writeValue(checkout_at?.time)
        parcel.writeValue(canceled_at?.time)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Bill> {
        override fun createFromParcel(parcel: Parcel): Bill {
            return Bill(parcel)
        }

        override fun newArray(size: Int): Array<Bill?> {
            return arrayOfNulls(size)
        }

        /**
         * Colours offered to new bills, in the "#RRGGBB" form that bill_color holds, so a bill's
         * colour can be looked up among them.
         */
        val colorPreset: List<String> = listOf(
            "#E57373", "#F06292", "#BA68C8", "#9575CD", "#7986CB",
            "#64B5F6", "#4DD0E1", "#4DB6AC", "#81C784", "#FFB74D"
        )

        /**
         * A new, unsaved bill opened by the given user for the named customer.
         */
        fun getInstanceNew(userIdCreator: String, userNameCreator: String?, billColor: String, customerName: String): Bill {
            return Bill(
                user_id_creator = userIdCreator,
                user_name_creator = userNameCreator,
                customer_name = customerName,
                bill_color = billColor
            )
        }
    }
}
