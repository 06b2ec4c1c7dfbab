/*
 * Works out the discount one promotion grants on a bill. The slug of the promotion type, split on
 * underscores, picks the mode. The constructor copies bill lines into mutable baskets and builds a
 * Cutter of cause and perform baskets priced from the bill. It then cuts promotion sets out of
 * those baskets to count causes and performs, and turns the counts into promotionDiscount. All of
 * this runs once, in init, in a fixed order, because each step reads fields the previous step set.
 */
package com.dradalio.posmojo.models

import android.content.Context
import android.util.Log
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.PromotionRow
import com.dradalio.posmojo.statics.Currency
import kotlin.math.floor

class PromotionDiscount(var promotionRow:PromotionRow
                        , var billItemRows: ArrayList<BillItemRow> = arrayListOf()) {

    /**
     * Parts of the slug: index 0 is "p" for product promotions and anything else for invoice
     * promotions, index 1 is "p" or "m", and index 2 is a sub-mode. Reading a part that is not
     * there throws.
     */
    private lateinit var slug: List<String>
    /**
     * Stays null when a cause product is missing from the bill or when both basket lists are
     * empty; causeCount then comes from the bill total.
     */
    private var cutter: Cutter? = null
    /**
     * Working copy of the bill quantities; cutting lowers these quantities in place, so each unit
     * is used by at most one set.
     */
    lateinit var productsInBill :ArrayList<BasketProduct>
    var causeProducts: ArrayList<BasketProduct> = ArrayList()
    var performProducts: ArrayList<BasketProduct> = ArrayList()
    var causeCount : Int = 0
    /**
     * Counts perform takes and is compared with causeCount, so no more sets are granted than were
     * earned.
     */
    private var performCount : Int = 0
    var promotionDiscount : Double = 0.0
    var stopCut = false

    init {
        initSlug()
        initProducts()
        initCutter()
        startCut()
        calPromotionDiscount()
    }

    private fun initSlug() {
        slug = promotionRow.data.promotion_type!!.slug.split("_")
    }


    /**
     * Picks a formula from the slug parts; a null volume_perform counts as 0.
     */
    private fun calPromotionDiscount() {
        promotionDiscount = 0.0
        if (slug[0] == "p"){ //product discount
            if (slug[1] == "p"){// P product specify
                promotionDiscount = calPromotionDiscountP(performProducts)
            }
            else{
                // A percent of the whole bill: a bill of 500 with volume_perform 10 gives 50, but
                // only when at least one cause set was found.
                if (slug[2] == "p"){ //percent
                    var summary = 0.0
                    billItemRows.forEach { item ->
                        val price = item.data.price ?: 0.0
                        val qty = item.data.qty ?: 0.0
                        summary += price * qty
                    }
                    if (causeCount > 0){
                        promotionDiscount = summary * (promotionRow.data.volume_perform?: 0.0 ) / 100
                    }
                }
                else{//M baht
                    // A fixed amount per cause set: 3 sets × 20 gives 60.
                    promotionDiscount =causeCount * (promotionRow.data.volume_perform?: 0.0 )
                }

            }

        }
        else { //Invoice discount
            if (slug[1] == "p"){// M product specify
                // With fewer cause sets than perform takes, the value of one full perform set is
                // multiplied by causeCount; cutter!! needs a cutter to exist on this path.
                if (!(causeCount >= performCount)) {
                    promotionDiscount = calPromotionDiscountP(cutter!!.performBaskets)
                    promotionDiscount *= causeCount
                }
                else {
                    promotionDiscount = calPromotionDiscountP(performProducts)
                }

            }
            else {
                // "o" grants volume_perform once, "d" grants it once per cause set, and any other
                // value is a percent of the bill total.
                if ( slug[2] == "o") {
                    if (causeCount > 0){
                        promotionDiscount = promotionRow.data.volume_perform?: 0.0
                    }
                }
                else if ( slug[2] == "d") {
                    promotionDiscount = causeCount.toDouble() * (promotionRow.data.volume_perform?: 0.0 )
                }
                else { //percent
                    var summary = 0.0
                    billItemRows.forEach { item ->
                        val price = item.data.price ?: 0.0
                        val qty = item.data.qty ?: 0.0
                        summary += price * qty
                    }
                    if (causeCount > 0){
                        promotionDiscount = summary * (promotionRow.data.volume_perform?: 0.0 ) / 100
                    }
                }
            }

        }
    }

    /**
     * Rows without a product id are skipped; for the other rows, a null qty or price makes the !!
     * throw.
     */
    private fun initProducts(){
        val baskets = arrayListOf<BasketProduct>()
        billItemRows.forEach {
            if (it.data.product_id != null) {
                baskets.add(BasketProduct(it.data.product_id!!,it.data.qty!!,it.data.price!!) )
            }
        }
        productsInBill = baskets
    }

    /**
     * Quantities come from the promotion detail and prices from the first bill row with the same
     * product id; detail rows whose product is not on the bill are dropped.
     */
    private fun initCutter(){
        val causeBaskets = arrayListOf<BasketProduct>()
        promotionRow.data.cause_detail!!.forEach {
            val billRow = billItemRows.firstOrNull { it0 -> it0.data.product_id == it.product_id }
            if (billRow != null){
                causeBaskets.add(BasketProduct(it.product_id!!,
                        it.qty!!,
                        billRow.data.price!!
                ) )
            }
        }
        // Unless every cause product is on the bill, no cutter is built, and counting falls back
        // to the bill amount.
        if (promotionRow.data.cause_detail!!.size > causeBaskets.size)return

        val performBaskets = arrayListOf<BasketProduct>()
        promotionRow.data.perform_detail!!.forEach {
            val billRow = billItemRows.firstOrNull{ it0 -> it0.data.product_id == it.product_id }
            if (billRow != null){
                performBaskets.add(BasketProduct(it.product_id!!,
                        it.qty!!,
                        billRow.data.price!!
                ) )
            }
        }

        if (!causeBaskets.isEmpty() || !performBaskets.isEmpty() ){
            cutter = Cutter(causeBaskets,performBaskets)
        }



    }

    /**
     * Counts how often volume_cause fits into the bill total, rounding down: 350 with a
     * volume_cause of 100 gives floor(3.5) = 3. A null or zero volume gives 0 and so avoids
     * dividing by zero.
     */
    private fun startCalCause() {
        val amount = this.calAmount()
        val vol = promotionRow.data.volume_cause
        causeCount = if (vol != null && vol != 0.0){
            (floor(amount / vol)).toInt()
        }
        else { 0 }
    }
    private fun calAmount(): Double {
        var summary = 0.0
        billItemRows.forEach { item ->
            val price = item.data.price ?: 0.0
            val qty = item.data.qty ?: 0.0
            summary += price * qty
        }
        return  summary
    }

    private fun startCut() {
        causeProducts.clear()
        val ct = cutter
        if (ct== null ){
            startCalCause()
            return
        }
        // Each call to cutProduct removes one set; the loop ends only when cutProduct sets
        // stopCut.
        while (!stopCut)
        {
            cutProduct(ct)
        }
    }

    // Takes one promotion set of cause and perform products out of the bill
    private fun cutProduct(ct: Cutter) {
        // Each cause basket's quantity is taken from a bill product holding at least that much. If
        // one falls short, stopCut is set, but the remaining cause baskets in this pass are still
        // taken.
        if (slug[0] == "p") {
            for (cItem in ct.causeBaskets) {
                val bItem : BasketProduct? = productsInBill.firstOrNull { it.productId == cItem.productId && it.qty >= cItem.qty }
                if (bItem != null
                ) {
                    bItem.qty -= cItem.qty
                    causeProducts.add(BasketProduct(cItem.productId, cItem.qty, cItem.price))
                }
                else {
                    stopCut = true
                }
            }

        }
        else {
            // Invoice promotions count causes from the bill total instead of using up cause
            // products.
            startCalCause()
        }


        // With "m" in the second part, invoice promotions stop after one pass, and product
        // promotions count one cause set for each pass that does not stop.
        if (slug[1] == "m") {
            if (slug[0] != "p") { stopCut = true }
            if (!stopCut) { causeCount++ } }
        else {
            if (!stopCut){
                // Invoice causeCount was already set by startCalCause, so only product promotions
                // count here.
                if (slug[0] != "m") {
                    causeCount++
                }
                // "a" hands out every perform basket on each pass, each capped at what is left on
                // the bill; performCount rises once per pass if anything was taken.
                if (slug[2] == "a") {
                    var foundBaskets = false
                    for (pItem in ct.performBaskets) {
                        val bItem  = productsInBill.firstOrNull { it.productId == pItem.productId }
                        if (bItem != null && bItem.qty > 0) {
                            // Takes the smaller of the promoted and remaining quantity: promoted 2
                            // with 1 left takes 1.
                            val qty = if (pItem.qty > bItem.qty) bItem.qty else pItem.qty
                            bItem.qty -= qty

                            // For invoice promotions, running a perform product out ends the
                            // cutting.
                            if (slug[0] == "m" && bItem.qty == 0.0) {
                                stopCut = true
                            }
                            performProducts.add(BasketProduct(pItem.productId, qty, pItem.price))
                            foundBaskets = true
                        }
                    }
                    if (foundBaskets) {
                        performCount++
                    }
                }
                else {
                    // Otherwise only one perform basket is used per pass, the one with the highest
                    // price × qty first; the sort reorders the Cutter's list in place.
                    if (ct.performBaskets.size > 1) {
                        ct.performBaskets.sortByDescending { it.price * it.qty  }
                    }
                    for ((count,pItem) in ct.performBaskets.withIndex()) {
                        val bItem = productsInBill.firstOrNull { it.productId == pItem.productId && it.qty > 0 }
                        if (bItem != null) {
                            val qty = if (bItem.qty >= pItem.qty) pItem.qty else bItem.qty
                            bItem.qty -= qty
                            // A take is recorded only while causeCount is above performCount; once
                            // the two are equal, cutting stops.
                            if (causeCount > performCount) {
                                performProducts.add(BasketProduct(pItem.productId, qty, pItem.price))
                                performCount++
                                if (slug[0] == "m" && bItem.qty == 0.0) {
                                    // stop only when the exhausted product is the last perform basket
                                    stopCut = (count+2) > ct.performBaskets.size
                                }
                            } else {
                                stopCut = true
                            }
                            break
                        }
                    }
                }

            }
        }

    }

    /**
     * Cause and perform baskets for one promotion set, priced from the bill.
     */
    class Cutter(
            var causeBaskets: ArrayList<BasketProduct>
            , var performBaskets: ArrayList<BasketProduct>
    )

    /**
     * qty can change because cutting lowers the productsInBill entries.
     */
    class BasketProduct(
            var productId: String
            , var qty: Double
            ,var price: Double
    )



    /**
     * For a "p" second part, reports the sets that were due, the sets that were granted and the
     * discount, with an extra notice when fewer sets were granted than were due. The local
     * performCount is the smaller of the two counts: causeCount 3 and performCount 5 shows 3.
     */
    fun causeDetailText(context: Context, currency: Currency): String{
        return if (slug[1] == "p") {
            val performCount = if (causeCount >= performCount) performCount else causeCount
            "โปรโมชั่นที่ต้องได้รับจำนวน $causeCount ชุด | ได้รับโปรโมชั่นจริงจำนวน $performCount ชุด -> ส่วนลดจากของแถมตอนนี้ ${promotionDiscount.formatCurrencyWithSuffix(currency)}" +
                    if (causeCount > performCount)
                        " (ลูกค้าอาจยังไม่ได้รับชุดโปรโมชั่นครบทั้งหมด !)" else ""
        }
        else {
            "ได้รับโปรส่วนลด ${promotionDiscount.formatCurrencyWithSuffix(currency)}"
        }
    }


    /**
     * Logs the baskets and the promotion details under the "MojoDebug" tag.
     */
    fun logDebug() {
        Log.d("MojoDebug", "Promotion ${promotionRow.data.name}")
        Log.d("MojoDebug", "basket product list size ${productsInBill.size}")
        Log.d("MojoDebug", "basket causeProducts Count ${causeProducts.size}")
        Log.d("MojoDebug", "basket countPerform Count${performProducts.size}")
        Log.d("MojoDebug", "basket cause_detail ${promotionRow.data.cause_detail}")
        Log.d("MojoDebug", "basket perform_detail ${promotionRow.data.perform_detail}")
        Log.d("MojoDebug", "basket performProducts ${performProducts}")
    }


    fun getPromotionText(context: Context, currency: Currency): String{
        return promotionRow.data.getPromotionDetailText(context, currency)
    }

    companion object {
        private fun calPromotionDiscountP(performProduct: ArrayList<BasketProduct>): Double {
            var discount = 0.0
            performProduct.forEach {
                discount += it.qty * it.price
            }
            return discount
        }

        /**
         * Scales the basket value by volume_perform as a percent and by count: a value of 200,
         * volume 10 and count 2 give 40.
         */
        private fun calPromotionDiscountMP(products: ArrayList<BasketProduct>,
                                           volume_perform: Double, count: Int): Double {
            var summary = 0.0
            products.forEach {
                summary += (it.price * it.qty)
            }
            return summary * volume_perform * count/100
        }

        private fun calPromotionDiscountM(discount: Double, causeCount: Int): Double {
            return causeCount * discount
        }
    }

}
