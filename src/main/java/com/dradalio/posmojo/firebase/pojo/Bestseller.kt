package com.dradalio.posmojo.firebase.pojo

/**
 * A cached bestseller report of branch_reports/{branchId}/bestseller_day|month|year. slug is the
 * period key (yyyyMMdd, yyyyMM or yyyy, also the document id); a finished period is served from
 * the cache, an unfinished one is counted again from the bill items.
 */
data class Bestseller(
    var slug: String? = null,
    var finished: Boolean = false,
    var summary: ArrayList<BestsellerSummary> = ArrayList()
)
