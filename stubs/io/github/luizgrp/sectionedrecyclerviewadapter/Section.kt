// Stand-in for SectionedRecyclerViewAdapter's Section (io.github.luizgrp, not served here): one block of rows,
// an optional header and its content items, each made and bound by the subclass.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class Section(val sectionParameters: SectionParameters) {

    abstract fun getContentItemsTotal(): Int

    abstract fun getItemViewHolder(view: View?): RecyclerView.ViewHolder

    abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int)

    abstract fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder

    abstract fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?)

    /** Rows this section takes in the list: its header (when it has a header layout) and its items. */
    internal fun rowCount() = getContentItemsTotal() + if (sectionParameters.headerResourceId != null) 1 else 0
}
