/*
 * Models a branch product, with its nested ingredient and wholesale-tier lists, so a whole product
 * can pass between screens in a Parcel. The Parcel constructor reads the fields in the same order
 * writeToParcel writes them. The nested Ingredient and PriceQuantity classes carry their own
 * CREATORs, which the typed-list calls use on both sides. A field added to Product, Ingredient or
 * PriceQuantity must be written and read at the same position in both methods of that class.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

/**
 * A product document of br/{branchId}/products. Every field has a default, so Firestore can build
 * it through the no-arg constructor. A null stock_count means the stock is not counted (products
 * with ingredients keep none).
 */
data class Product(
    var name: String? = null,
    var price: Double? = null,
    var cost: Double? = null,
    var desc: String? = null,
    var barcode: String? = null,
    var category_id: Int? = null,
    var item_unit_id: Int? = null,
    var stock_count: Double? = null,
    var image_url: String? = null,
    var show_on_pos: Boolean? = true,
    var ingredients: ArrayList<Ingredient>? = ArrayList(),
    var wholesale_enable: Boolean = false,
    var price_q: ArrayList<PriceQuantity> = ArrayList()
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.createTypedArrayList(Ingredient.CREATOR),
        parcel.readByte() != 0.toByte(),
        parcel.createTypedArrayList(PriceQuantity.CREATOR) ?: ArrayList()
    )

    /**
     * The write order is the wire format. Swapping two nullable Doubles here would still read back
     * without error but would put each value in the other's field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // writeValue keeps a null number distinct from 0 when read back.
        parcel.writeValue(price)
        parcel.writeValue(cost)
        parcel.writeString(desc)
        parcel.writeString(barcode)
        parcel.writeValue(category_id)
        parcel.writeValue(item_unit_id)
        parcel.writeValue(stock_count)
        parcel.writeString(image_url)
        // show_on_pos goes through writeValue so a null survives. wholesale_enable, below, is
        // non-null and fits in one byte.
        parcel.writeValue(show_on_pos)
        // writeTypedList writes a marker for a null list, so createTypedArrayList gives null back
        // for ingredients instead of an empty list.
        parcel.writeTypedList(ingredients)
        // Written as 1 or 0. The constructor reads any non-zero byte as true.
        parcel.writeByte(if (wholesale_enable) 1 else 0)
        // price_q is never null when written, but the reader still falls back to an empty list if
        // createTypedArrayList returns null.
        parcel.writeTypedList(price_q)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel and typed lists of Product rebuild instances through this creator, which calls the
     * Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Product> {
        override fun createFromParcel(parcel: Parcel): Product {
            return Product(parcel)
        }

        override fun newArray(size: Int): Array<Product?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * One ingredient: qty units of the product product_id go into one unit of this product.
     */
    data class Ingredient(
        var product_id: String? = null,
        var qty: Double? = null
    ) : Parcelable {

        /**
         * Reads product_id, then qty, the order writeToParcel uses. A null qty stays null rather
         * than becoming 0.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readValue(Double::class.java.classLoader) as? Double
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(product_id)
            parcel.writeValue(qty)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Product passes Ingredient.CREATOR to createTypedArrayList to rebuild its ingredients
         * list.
         */
        companion object CREATOR : Parcelable.Creator<Ingredient> {
            override fun createFromParcel(parcel: Parcel): Ingredient {
                return Ingredient(parcel)
            }

            override fun newArray(size: Int): Array<Ingredient?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * A wholesale tier: from qty units up, each unit sells at price.
     */
    data class PriceQuantity(
        var qty: Double? = null,
        var price: Double? = null
    ) : Parcelable {

        /**
         * qty is read before price. Both are nullable Doubles, so reading them in swapped order
         * would not fail; it would quietly exchange the two values.
         */
        constructor(parcel: Parcel) : this(
            parcel.readValue(Double::class.java.classLoader) as? Double,
            parcel.readValue(Double::class.java.classLoader) as? Double
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeValue(qty)
            parcel.writeValue(price)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Product passes PriceQuantity.CREATOR to createTypedArrayList to rebuild price_q.
         */
        companion object CREATOR : Parcelable.Creator<PriceQuantity> {
            override fun createFromParcel(parcel: Parcel): PriceQuantity {
                return PriceQuantity(parcel)
            }

            override fun newArray(size: Int): Array<PriceQuantity?> {
                return arrayOfNulls(size)
            }
        }
    }
}
