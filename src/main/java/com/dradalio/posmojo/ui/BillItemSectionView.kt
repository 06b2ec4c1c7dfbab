/*
 * Shows one titled group of bill items in a sectioned RecyclerView: a header with the title and
 * the group's summed amount, then one row per item. The adapter library sizes the section with
 * getContentItemsTotal, then creates and binds holders. Both holders are inner classes, so they
 * read this section's dataSet and currency directly. Tapping a row passes its BillItemRow to the
 * caller's editItem callback.
 */
package com.dradalio.posmojo.ui

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.dradalio.base.formatCurrency
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextView
import com.dradalio.libs.GlideApp
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.statics.Currency

import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters

import kotlinx.android.synthetic.main.item_bill_item_header.view.*
import kotlinx.android.synthetic.main.item_bill_item_linear.view.*

class BillItemSectionView(var context: Context, var header: String, var dataSet: ArrayList<BillItemRow>, val currency: Currency, val editItem: (BillItemRow) -> Unit) : Section(SectionParameters.builder()
        .headerResourceId(R.layout.item_bill_item_header)
        .itemResourceId(R.layout.item_bill_item_linear)
        .build()) {


    // The count is read from dataSet on each call, so changes to the list show up once the adapter
    // is notified.
    override fun getContentItemsTotal() = dataSet.size

    // The position counts from this section's first item, so it indexes dataSet directly.
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        (holder as ItemViewHolder).bindView(position)
    }

    // This cast is safe only because this factory always builds an ItemViewHolder.
    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder = ItemViewHolder(view!!)

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder = HeaderViewHolder(view!!)

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        (holder as HeaderViewHolder).bindView(header)
    }


    fun bindIt(billItemRow: BillItemRow, itemView: View) {

        // A null image_url is passed as an empty string, and the placeholder shows until an image
        // loads.
        GlideApp.with(context)
                .load(billItemRow.data.image_url ?: "")
                .placeholder(R.drawable.img_box)
                .into(itemView.v_product_image)
        itemView.v_name.text = billItemRow.data.product_name
        // This renders as "price x qty"; a null qty throws here.
        itemView.v_price_qty.text = String.format("%s x %s", billItemRow.data.price.formatCurrency(currency), billItemRow.data.qty!!.toForTextView())
        itemView.v_amount.text = billItemRow.data.amount.formatCurrencyWithSuffix(currency)

        // The listener is replaced on every bind, so a recycled row edits the item it now shows.
        itemView.setOnClickListener {
            editItem(billItemRow)
        }
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindView(header: String) {
            itemView.header_title.text = header
            var amount = 0.0
            // The total is recomputed on every header bind, and null amounts count as zero: 2.5,
            // null and 4.0 give 6.5.
            dataSet.forEach{ amount += it.data.amount ?: 0.0 }
            itemView.header_amount.text = amount.formatCurrencyWithSuffix(currency)
        }
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(position: Int) {
            val row: BillItemRow = dataSet[position]
            bindIt(row, itemView)
        }
    }

}
