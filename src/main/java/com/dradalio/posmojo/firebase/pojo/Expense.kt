/*
 * Expense records an expense with its creator, its address book entry, image URLs, line items and
 * total amount, and it can be passed between Android components as a Parcel. The nested
 * ExpenseItem holds one line with a type from ExpenseType, and it is parceled inside Expense
 * through its own CREATOR. Each class writes its fields in writeToParcel and reads them back in
 * its Parcel constructor in the same order, so the two must always change together.
 */
package com.dradalio.posmojo.firebase.pojo

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import java.util.Date

data class Expense(
        var user_id_creator: String?,
        var user_name_creator: String?,
        var image_urls: ArrayList<String>,
        var address_book_id: String?,
        var address_book_name: String,
        var items: ArrayList<ExpenseItem>,
        var amount: Double,
        var desc: String,
        var year_month_day: Int,
        var created_at: Date?,
        var updated_at: Date?,

        ) : Parcelable {

    /**
     * Builds an expense with null ids and dates, empty lists and strings, and zero amount and day
     * value, so an instance exists before any field is known.
     */
    constructor() : this(
            null,
            null,
            arrayListOf(),
            null,
            "",
            arrayListOf(),
            0.0,
            "",
            0,
            null,
            null)

    /**
     * Reads fields in the exact order writeToParcel writes them. A null string or list read for a
     * non-null property becomes an empty one. Both dates travel as ISO 8601 UTC strings through
     * DateTimeUtils.
     */
    constructor(parcel: Parcel):this(
            parcel.readString(),
            parcel.readString(),
            parcel.createStringArrayList()?:arrayListOf(),
            parcel.readString(),
            parcel.readString()?:"",
            parcel.createTypedArrayList(ExpenseItem.CREATOR) ?:arrayListOf(),
            parcel.readDouble(),
            parcel.readString()?:"",
            parcel.readInt(),
            DateTimeUtils.fromISO8601UTC(parcel.readString()),
            DateTimeUtils.fromISO8601UTC(parcel.readString()),
            )


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(user_id_creator)
        parcel.writeString(user_name_creator)
        parcel.writeStringList(image_urls)
        parcel.writeString(address_book_id)
        parcel.writeString(address_book_name)
        // Each item is written by its own writeToParcel and read back by createTypedArrayList with
        // ExpenseItem.CREATOR.
        parcel.writeTypedList(items)
        parcel.writeDouble(amount)
        parcel.writeString(desc)
        parcel.writeInt(year_month_day)
        parcel.writeString(DateTimeUtils.toISO8601UTC(created_at))
        parcel.writeString(DateTimeUtils.toISO8601UTC(updated_at))

    }

    companion object CREATOR : Parcelable.Creator<Expense> {
        override fun createFromParcel(parcel: Parcel): Expense {
            return Expense(parcel)
        }

        override fun newArray(size: Int): Array<Expense?> {
            return arrayOfNulls(size)
        }
    }



    data class ExpenseItem(
            var id_ref: String?,
            var item_name: String,
            var expense_type: ExpenseType,
            var qty: Double,
            var price: Double
    ): Parcelable{
        /**
         * A default item has no reference, an empty name, the general_expenses type, quantity 1.0
         * and price 0.0.
         */
        constructor() : this(null, "", ExpenseType.general_expenses, 1.0, 0.0)
        /**
         * Reads fields in writeToParcel order. The type comes back by constant name, so a null
         * name gives general_expenses, while a name with no matching constant makes valueOf throw
         * IllegalArgumentException.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString(),
                parcel.readString()?:"",
                ExpenseType.valueOf(parcel.readString()?:ExpenseType.general_expenses.name),
                parcel.readDouble(),
                parcel.readDouble()) {
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id_ref)
            parcel.writeString(item_name)
            parcel.writeString(expense_type.name)
            parcel.writeDouble(qty)
            parcel.writeDouble(price)
        }

        companion object CREATOR : Parcelable.Creator<ExpenseItem> {
            override fun createFromParcel(parcel: Parcel): ExpenseItem {
                return ExpenseItem(parcel)
            }

            override fun newArray(size: Int): Array<ExpenseItem?> {
                return arrayOfNulls(size)
            }
        }

    }


    /**
     * Each type carries a string resource id, and getString resolves it against the given Context.
     * For example, buy_product gives the text of R.string.buy_goods.
     */
    enum class ExpenseType(val descResourceId: Int) {
        buy_product(R.string.buy_goods), general_expenses(R.string.general);

        fun getString(context: Context): String = context.getString(this.descResourceId)
    }


}
