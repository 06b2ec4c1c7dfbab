package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.Product

// Price of the highest quantity tier not above qty; null when no tier applies.
fun findDiscount(qty: Double, pq: ArrayList<Product.PriceQuantity>): Double? {
    // A tier with a null qty counts as 0, so it matches any non-negative qty. Example: tiers 1→10
    // and 5→8 with qty 6 give 8.
    var matching = pq.filter { (it.qty ?: 0.0) <= qty}
    if (matching.isEmpty()) {
        return null
    }
    var best = matching.maxBy { it.qty ?: 0.0 }
    // A matched tier with a null price yields 0.0 rather than null.
    return best?.price ?: 0.0
}
