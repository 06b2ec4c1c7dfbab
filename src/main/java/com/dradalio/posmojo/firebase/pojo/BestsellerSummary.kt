package com.dradalio.posmojo.firebase.pojo

/**
 * Quantity sold of one product within a Bestseller period.
 */
data class BestsellerSummary(
    var product_id: String? = null,
    var product_name: String? = null,
    var qty: Double? = null
)
