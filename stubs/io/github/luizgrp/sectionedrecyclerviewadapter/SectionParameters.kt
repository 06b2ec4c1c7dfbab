// Stand-in for SectionedRecyclerViewAdapter's SectionParameters (io.github.luizgrp, not served here): the
// layouts a Section inflates for its items and its header.
package io.github.luizgrp.sectionedrecyclerviewadapter

class SectionParameters private constructor(val itemResourceId: Int, val headerResourceId: Int?) {

    class Builder {
        private var itemResourceId: Int? = null
        private var headerResourceId: Int? = null

        fun itemResourceId(id: Int) = apply { itemResourceId = id }

        fun headerResourceId(id: Int) = apply { headerResourceId = id }

        fun build() = SectionParameters(
            itemResourceId ?: throw IllegalStateException("itemResourceId is required"), headerResourceId)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
