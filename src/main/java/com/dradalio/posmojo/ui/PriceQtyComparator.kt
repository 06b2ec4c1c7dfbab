/*
 * Sorts price-quantity entries by ascending qty; other element types fail the cast.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.Product

class PriceQtyComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int =
            compareValues((o1 as Product.PriceQuantity).qty, (o2 as Product.PriceQuantity).qty)
}
