/*
 * Pairs a Bestseller report with its document id.
 */
package com.dradalio.posmojo.firebase.pojo

data class BestsellerRow(var id: String?, var data: Bestseller)
