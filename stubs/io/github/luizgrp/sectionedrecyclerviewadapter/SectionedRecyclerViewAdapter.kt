// Stand-in for SectionedRecyclerViewAdapter (io.github.luizgrp, not served here): a RecyclerView.Adapter that
// lays its sections out one after another (header, then items) and hands creating and binding to each section.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class SectionedRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Each section gets two view types of its own (header = base, item = base + 1), never reused, so holders
    // made by a removed section are not handed to a new one.
    private val sections = ArrayList<Pair<Section, Int>>()
    private var nextViewType = 0

    fun addSection(section: Section) {
        sections.add(section to nextViewType)
        nextViewType += 2
    }

    fun removeAllSections() = sections.clear()

    override fun getItemCount() = sections.sumOf { it.first.rowCount() }

    /** The section entry at [position] and the item index in it (-1 for its header). */
    private fun locate(position: Int): Pair<Pair<Section, Int>, Int> {
        var start = 0
        for (entry in sections) {
            val section = entry.first
            val rows = section.rowCount()
            if (position < start + rows) {
                val hasHeader = section.sectionParameters.headerResourceId != null
                return entry to (position - start - if (hasHeader) 1 else 0)
            }
            start += rows
        }
        throw IndexOutOfBoundsException("position $position, item count $start")
    }

    override fun getItemViewType(position: Int): Int {
        val (entry, index) = locate(position)
        return entry.second + if (index < 0) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val section = sections.first { viewType - it.second in 0..1 }.first
        val header = viewType % 2 == 0
        val params = section.sectionParameters
        val view = LayoutInflater.from(parent.context)
            .inflate(if (header) params.headerResourceId!! else params.itemResourceId, parent, false)
        return if (header) section.getHeaderViewHolder(view) else section.getItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (entry, index) = locate(position)
        if (index < 0) entry.first.onBindHeaderViewHolder(holder) else entry.first.onBindItemViewHolder(holder, index)
    }
}
