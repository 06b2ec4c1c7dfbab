/*
 * Holds one branch's receipt, cashier and numbering settings as a mutable data class that can be
 * passed between Android components as a Parcelable. The secondary constructors fill defaults for
 * a new branch. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order with the same types, and CREATOR connects the reading side to Parcel. Enums travel as
 * their names and created_at travels as an ISO-8601 UTC string through DateTimeUtils.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.statics.CashierMode
import com.dradalio.posmojo.statics.Currency
import com.dradalio.posmojo.statics.QrPayType
import java.util.Date

/**
 * Because this is a data class, equals, hashCode, toString and copy cover every
 * primary-constructor property. A new property here must also be written in writeToParcel and read
 * in the Parcel constructor at the same position.
 */
data class Branch(
    /**
     * name
     */
    var name: String?,
    /**
     * address
     */
    var address: String?,
    /**
     * phone_number
     */
    var phone_number: String?,
    /**
     * tax_id
     */
    var tax_id: String?,
    /**
     * bill logo
     */
    var bill_logo_url: String?,
    var bill_footer : String?,
    /**
     * num_pad_enable
     */
    var num_pad_enable: Boolean,
    /**
     * cashier_mode
     */
    var cashier_mode: CashierMode?,
    /**
     * promotion_enable
     */
    var promotion_enable: Boolean,

    /**
     * show_stock_cashier_enable
     */
    var show_stock_cashier_enable: Boolean,
    /**
     * can_discount_enable
     */
    var can_discount_enable: Boolean,

    /**
     * shift_sales_enable
     */
    var shift_sales_enable: Boolean,

    /**
     * wholesale_enable
     */
    var wholesale_enable: Boolean,

    /**
     * bill_officer_name_enable
     */
    var bill_officer_name_enable : Boolean,
    /**
     * bill_logo_enable
     */
    var bill_logo_enable : Boolean,
    /**
     * summary_item_enable
     */
    var summary_item_enable : Boolean,
    /**
     * Created date of current branch
     *
     * [Date]
     *
     */
    var created_at: Date?,
    var percent_of_cost : Int,
    var business_id: String?,
    var running_customer_number_next: Int,
    var running_customer_number_date: Int,

    /**
     * default_qr_pay_type
     */
    var default_qr_pay_type : QrPayType?,
    /**
     * default_currency
     */
    var default_currency : Currency?,
    /**
     * bill no prefix
     */
    var bill_no_prefix : String?,
    var bill_no_running : Int

) : Parcelable {

    /**
     * The first seven arguments are positional, so they must match the primary constructor's
     * order: name is kept, address through bill_footer are null, and num_pad_enable is false.
     * Discounts and the officer name on bills start enabled and the other flags start off.
     * created_at is set to the current time, percent_of_cost is 80, and bill numbers start at
     * prefix "RE" with running number 1.
     */
    constructor(name: String?, business_id: String?, running_customer_number_next: Int, running_customer_number_date: Int) : this(
        name,
        null,
        null,
        null,
        null,
        null,
        false,
        cashier_mode = CashierMode.standard,
        promotion_enable = false,
        show_stock_cashier_enable = false,
        can_discount_enable = true,
        shift_sales_enable = false,
        wholesale_enable = false,
        bill_officer_name_enable = true,
        bill_logo_enable = false,
        summary_item_enable = false,
        created_at = Date(),
        percent_of_cost = 80,
        business_id = business_id,
        running_customer_number_next = running_customer_number_next,
        running_customer_number_date = running_customer_number_date,
        default_qr_pay_type = QrPayType.prompt_pay,
        default_currency = Currency.THB,
        bill_no_prefix = "RE",
        bill_no_running = 1
    )

    /**
     * Every argument is positional and follows the primary constructor's order exactly. It gives
     * the same defaults as the constructor above, except that name and business_id are null and
     * the customer running number starts at 1 with date 20190101.
     */
    constructor() : this(null,null,null,null,null,null,
        false,CashierMode.standard,false,false,true,
        false, false, true, false,false,
        Date(), 80, null, 1, 20190101,
        QrPayType.prompt_pay, Currency.THB, "RE",1)

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Parcel looks up to
     * rebuild Branch instances.
     */
    companion object CREATOR : Parcelable.Creator<Branch> {
        override fun createFromParcel(parcel: Parcel): Branch {
            // Delegates to the Parcel constructor, which reads values back in the order
            // writeToParcel wrote them.
            return Branch(parcel)
        }

        override fun newArray(size: Int): Array<Branch?> {
            // The array holds nulls of the requested size, which the framework fills afterwards.
            return arrayOfNulls(size)
        }

        // Serves as the fallback on both sides. A missing name on read and a null
        // default_qr_pay_type on write both become prompt_pay.
        val defaultQrPayType = QrPayType.prompt_pay
    }

    /**
     * constructor for parcelable
     */
    constructor(parcel: Parcel) : this(
        name = parcel.readString(),
        address = parcel.readString(),
        phone_number = parcel.readString(),
        tax_id = parcel.readString(),
        bill_logo_url = parcel.readString(),
        bill_footer = parcel.readString(),
        num_pad_enable = parcel.readByte() != 0.toByte(),
        cashier_mode = CashierMode.valueOf(
            parcel.readString() ?: CashierMode.standard.name
        ),
        promotion_enable = parcel.readByte() != 0.toByte(),
        show_stock_cashier_enable = parcel.readByte() != 0.toByte(),
        can_discount_enable = parcel.readByte() != 0.toByte(),
        shift_sales_enable = parcel.readByte() != 0.toByte(),
        wholesale_enable = parcel.readByte() != 0.toByte(),
        bill_officer_name_enable =  parcel.readByte() != 0.toByte(),
        bill_logo_enable = parcel.readByte() != 0.toByte(),
        summary_item_enable = parcel.readByte() != 0.toByte(),
        created_at = DateTimeUtils.fromISO8601UTC(
            parcel.readString()
        ),
        percent_of_cost = parcel.readInt(),
        business_id = parcel.readString(),
        running_customer_number_next = parcel.readInt(),
        running_customer_number_date = parcel.readInt(),
        default_qr_pay_type = QrPayType.valueOf(
            parcel.readString() ?: defaultQrPayType.name
        ),
        default_currency = Currency.valueOf(
            parcel.readString() ?: Currency.THB.name
        ),
        bill_no_prefix = parcel.readString(),
        bill_no_running = parcel.readInt()
    )

    override fun describeContents(): Int {
        // Zero means the parcel carries no file descriptors.
        return 0
    }

    /**
     * Each Boolean is written as one byte, 1 or 0, and the reader treats any nonzero byte as true.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeString(phone_number)
        parcel.writeString(tax_id)
        parcel.writeString(bill_logo_url)
        parcel.writeString(bill_footer)
        parcel.writeByte(if (num_pad_enable) 1 else 0)
        // A null cashier_mode is written as a null string, and the reader substitutes
        // CashierMode.standard, so null does not survive the round trip.
        parcel.writeString(cashier_mode?.name)
        parcel.writeByte(if (promotion_enable) 1 else 0)
        parcel.writeByte(if (show_stock_cashier_enable) 1 else 0)
        parcel.writeByte(if (can_discount_enable) 1 else 0)
        parcel.writeByte(if (shift_sales_enable) 1 else 0)
        parcel.writeByte(if (wholesale_enable) 1 else 0)
        parcel.writeByte(if (bill_officer_name_enable) 1 else 0)
        parcel.writeByte(if (bill_logo_enable) 1 else 0)
        parcel.writeByte(if (summary_item_enable) 1 else 0)
        parcel.writeString(
            DateTimeUtils.toISO8601UTC(
                this.created_at
            )
        )
        parcel.writeInt(percent_of_cost)
        parcel.writeString(business_id)
        parcel.writeInt(running_customer_number_next)
        parcel.writeInt(running_customer_number_date)
        // Substituting a name on write means a null QR pay type or currency comes back as
        // prompt_pay or THB.
        parcel.writeString(default_qr_pay_type?.name?:defaultQrPayType.name)
        parcel.writeString(default_currency?.name?: Currency.THB.name)
        parcel.writeString(bill_no_prefix)
        // This is the last value written and is read last; any later field must be appended on
        // both sides.
        parcel.writeInt(bill_no_running)
    }
}
