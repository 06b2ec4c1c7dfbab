/*
 * Builds the RecyclerView adapters that list bill rows at checkout, either as one flat list or
 * grouped into numbered order sections, and works out wholesale tier discounts for those rows.
 * makeByBillItemRow wraps each incoming BillItemRow and calls findDiscount to pick the price tier
 * for its quantity. The two update methods also total those discounts into wholesaleDiscount when
 * wholesaleEnable is set. Both adapters render rows through the shared bindIt, so wholesaleEnable
 * is read at bind time, and a tap on any row calls editItem with that row.
 */
package com.dradalio.posmojo.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dradalio.base.formatCurrency
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextView
import com.dradalio.libs.GlideApp
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.Product
import com.dradalio.posmojo.models.BillManager
import com.dradalio.posmojo.statics.Currency

import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import kotlinx.android.synthetic.main.item_bill_item_checkout.view.*
import kotlinx.android.synthetic.main.item_bill_item_header.view.*

// Price of the highest quantity tier not above qty; null when no tier applies.
fun findDiscount(qty: Double, pq: ArrayList<Product.PriceQuantity>): Double? {
    // A missing tier quantity counts as 0, so such a tier matches every quantity. Example: tiers
    // at 1 (10.0), 5 (9.0) and 10 (8.0) with qty 7 keep the first two, the 5 tier wins, and 9.0 is
    // returned.
    var matching = pq.filter { (it.qty ?: 0.0) <= qty}
    if (matching.isEmpty()) {
        return null
    }
    var best = matching.maxBy { it.qty ?: 0.0 }
    // A winning tier with no price gives 0.0, not null.
    return best?.price ?: 0.0
}

class BillItemRecycleViewUtil(val context: Context, val currency: Currency, val editItem: (BillItemRow) -> Unit) {

    /**
     * The last list passed to updateDataSimple, wrapped with its discounts.
     */
    private var billItemWholesaleRow = ArrayList<BillItemWholesaleRow>()

    private lateinit var simpleRecycleViewAdapter: SimpleRecycleViewAdapter

    private lateinit var sectionedRecyclerViewAdapter: SectionedRecyclerViewAdapter


    var wholesaleEnable = false
    var wholesaleDiscount = 0.0


    /**
     * The adapter is created on first read and then reused. updateDataSimple uses the backing
     * field directly, so this getter must be read before the first updateDataSimple call.
     */
    val simpleAdapter: SimpleRecycleViewAdapter get() {
        if (!this::simpleRecycleViewAdapter.isInitialized) {
            simpleRecycleViewAdapter = SimpleRecycleViewAdapter(context, currency, editItem)
        }
        return simpleRecycleViewAdapter
    }

    val sectionAdapter: SectionedRecyclerViewAdapter get() {
        if (!this::sectionedRecyclerViewAdapter.isInitialized) {
            sectionedRecyclerViewAdapter = SectionedRecyclerViewAdapter()
        }
        return sectionedRecyclerViewAdapter
    }

    fun updateDataSimple(billItemRows: ArrayList<BillItemRow>) {
        billItemWholesaleRow = billItemRows.map {
            BillItemWholesaleRow.makeByBillItemRow(it)
        } as ArrayList<BillItemWholesaleRow>

        // Sum of per-row discount totals, where rows with no tier add 0. Example: row discounts of
        // 7.0 and 2.5 give 9.5, or 0.0 when wholesale is off.
        wholesaleDiscount = if (wholesaleEnable) {
            billItemWholesaleRow.map {
                it.wholesaleItem?.amountDiscount ?: 0.0
            }.sum()
        } else {
            0.0
        }

        simpleRecycleViewAdapter.updateData(billItemWholesaleRow)
    }

    fun updateDataSection(billSectionHolder: ArrayList<BillManager.BillSectionHolder>) {
        // Sections are rebuilt from scratch on each call, and the discount total restarts at 0.
        sectionAdapter.removeAllSections()
        wholesaleDiscount = 0.0
        billSectionHolder.forEachIndexed { index, holder ->

            val mapBillItemWholesaleRow = holder.billItemRows.map {
                val billItemWholesaleRow = BillItemWholesaleRow.makeByBillItemRow(it)
                wholesaleDiscount += billItemWholesaleRow.wholesaleItem?.amountDiscount
                        ?: 0.0
                billItemWholesaleRow
            }

            // Headers number orders from 1 in list order, so the first holder becomes "Order #1".
            sectionAdapter.addSection(SectionView(context, "Order #${index + 1}", mapBillItemWholesaleRow as ArrayList<BillItemWholesaleRow>, currency, editItem))
        }

        // Discounts are summed in every case and discarded here when wholesale is off, which gives
        // the same result as updateDataSimple.
        if (!wholesaleEnable) {
            wholesaleDiscount = 0.0
        }
    }

    fun bindIt(context: Context, billItemWholesaleRow: BillItemWholesaleRow, itemView: View, currency: Currency) {
        GlideApp
            .with(context)
            .load(billItemWholesaleRow.billItemRow.data.image_url ?: "")
            .placeholder(R.drawable.img_box)
            .into(itemView.v_product_image)

        itemView.v_name.text = billItemWholesaleRow.billItemRow.data.product_name
        // Quantity is force-unwrapped, so every row shown must have a qty.
        itemView.v_price_qty.text = String.format("%s x %s", (billItemWholesaleRow.billItemRow.data.price.formatCurrency(currency)), billItemWholesaleRow.billItemRow.data.qty!!.toForTextView())

        // The discount line is shown only when wholesale is on for the list, the row allows
        // wholesale and a price tier matched. Every other branch hides it, which also clears a
        // recycled view that last showed a discounted row.
        if (wholesaleEnable!!) {
            if (billItemWholesaleRow.billItemRow.data.wholesale_enable) {
                itemView.v_price_whole_sale.visibility = View.VISIBLE
                if (billItemWholesaleRow.wholesaleItem != null) {
                    // Shows the per-unit discount, the row's own quantity (not the tier threshold)
                    // and their product.
                    itemView.v_price_whole_sale.text = String.format("ลด %s x %s  = %s",
                            billItemWholesaleRow.wholesaleItem!!.discount.formatCurrency(currency),
                            billItemWholesaleRow.wholesaleItem!!.qty!!.toForTextView(),
                            billItemWholesaleRow.wholesaleItem!!.amountDiscount.formatCurrency(currency))
                } else {
                    itemView.v_price_whole_sale.visibility = View.GONE
                }
            } else {
                itemView.v_price_whole_sale.visibility = View.GONE
            }
        } else {
            itemView.v_price_whole_sale.visibility = View.GONE
        }

        itemView.v_amount.text = billItemWholesaleRow.billItemRow.data.amount.formatCurrencyWithSuffix(currency)

        // The listener is replaced on each bind, so a recycled view always edits the row it
        // currently shows.
        itemView.setOnClickListener {
            editItem(billItemWholesaleRow.billItemRow)
        }
    }

    /**
     * One section per order: the header shows its label and the sum of its rows' amounts, and the
     * items bind through the outer bindIt.
     */
    inner class SectionView(
            var context: Context,
            var header: String,
            var dataSet: ArrayList<BillItemWholesaleRow>
            , val currency: Currency
            , val editItem: (BillItemRow) -> Unit
    ) : Section(SectionParameters.builder()
            .headerResourceId(R.layout.item_bill_item_header)
            .itemResourceId(R.layout.item_bill_item_checkout)
            .build()) {

        override fun getContentItemsTotal(): Int {
            return dataSet.size
        }

        override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
            return ItemViewHolder(view!!)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val itemHolder = holder as ItemViewHolder
            itemHolder.bindView(position)
        }

        override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
            return HeaderViewHolder(view!!)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
            val itemHolder = holder as HeaderViewHolder
            itemHolder.bindView(header)
        }

        inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            fun bindView(header: String) {

                itemView.header_title.text = header
                // Null amounts count as 0, and the total is recomputed from the current rows on
                // every header bind.
                itemView.header_amount.text = dataSet.map {
                    it.billItemRow.data.amount
                            ?: 0.0
                }.sum().formatCurrencyWithSuffix(currency!!)
            }
        }

        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bindView(position: Int) {
                bindIt(context, dataSet[position], itemView, currency!!)
            }
        }
    }

    /**
     * Flat single-list adapter, where updateData swaps the list and redraws every item.
     */
    inner class SimpleRecycleViewAdapter(val context: Context, val currency: Currency, val editItem: (BillItemRow) -> Unit) : androidx.recyclerview.widget.RecyclerView.Adapter<SimpleRecycleViewAdapter.ItemViewHolder>() {

        var dataSet = ArrayList<BillItemWholesaleRow>()


        fun updateData(rows: ArrayList<BillItemWholesaleRow>) {
            // The caller's list is stored by reference, so later changes to it show up on the next
            // bind.
            dataSet = rows
            notifyDataSetChanged()
        }

        inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            fun bindView(position: Int) {
                bindIt(context, dataSet[position], itemView, currency!!)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {

            val view = LayoutInflater.from(context).inflate(R.layout.item_bill_item_checkout, parent, false)

            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.bindView(position)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }
    }

    /**
     * Pairs a bill row with its matched tier discount, or with null when no tier applies.
     */
    class BillItemWholesaleRow(var billItemRow: BillItemRow, var wholesaleItem: Wholesale?) {

        companion object {
            fun makeByBillItemRow(billItemRow: BillItemRow): BillItemWholesaleRow {
                // A missing tier list means no discount, and a missing quantity counts as 0.
                val findDiscount = findDiscount(billItemRow.data.qty ?: 0.0, billItemRow.data.price_q
                        ?: ArrayList())
                return if (findDiscount != null) {

                    // Example: price 10.0, quantity 7 and a matched tier price of 9.0 give a
                    // discount of 1.0 per unit and an amountDiscount of 7.0. A tier priced above
                    // the row price makes both values negative.
                    val discount = (billItemRow.data.price
                            ?: 0.0) - findDiscount
                    val amountDiscount = (billItemRow.data.qty
                            ?: 0.0) * discount

                    BillItemWholesaleRow(billItemRow, Wholesale(discount, billItemRow.data.qty ?: 0.0, amountDiscount))

                } else {
                    BillItemWholesaleRow(billItemRow, null)
                }
            }
        }
    }

    /**
     * Holds the per-unit discount, the row's quantity and their product, all as computed by
     * makeByBillItemRow.
     */
    class Wholesale(var discount: Double?, var qty: Double?, var amountDiscount: Double?)
}
