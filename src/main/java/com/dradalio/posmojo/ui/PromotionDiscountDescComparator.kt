package com.dradalio.posmojo.ui

import com.dradalio.posmojo.models.PromotionDiscount

// Orders promotion discounts from the highest discount to the lowest
class PromotionDiscountDescComparator<T> : Comparator<T> {
    /**
     * Comparing b to a reverses the order; a non-PromotionDiscount item throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
            compareValues((b as PromotionDiscount).promotionDiscount, (a as PromotionDiscount).promotionDiscount)
}
