package com.dradalio.posmojo.statics

import android.content.Context

import com.dradalio.posmojo.R

/**
 * Three cashier modes, each carrying the string resource id of its label.
 */
enum class CashierMode(val descResourceId: Int) {
    standard( R.string.standard),
    bistro( R.string.bistro),
    restaurant( R.string.full_restaurant);

    /**
     * Resolves the label through the given Context, so the text follows that context's locale.
     */
    fun getString(context: Context): String {
        return context.getString(descResourceId)
    }
}
