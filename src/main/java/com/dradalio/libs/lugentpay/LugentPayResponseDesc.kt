/*
 * Translates a LugentPay response description into localized text from the given Context by exact
 * match against a fixed table. Unmatched text is returned as received. The table is built at
 * construction, calling getString once per entry.
 */
package com.dradalio.libs.lugentpay

import android.content.Context
import com.dradalio.posmojo.R

// Maps server response descriptions to localized messages
class LugentPayResponseDesc(var context: Context) {
    /**
     * Keys match case-sensitively and in full, so server text that differs in case or spacing
     * stays untranslated.
     */
    var responseDescList = arrayListOf(
        Pair("success", context.getString(R.string.lugent_success)),
        Pair("confirm not found", context.getString(R.string.lugent_pay_confirm_not_found)),
        Pair(
            "invalid billerID must be enter",
            context.getString(R.string.invalid_biller_id_must_be_enter)
        ),
        Pair(
            "invalid billerID length must be 15",
            context.getString(R.string.biller_id_length_must_be15)
        ),
        Pair(
            "invalid billerCode must be enter",
            context.getString(R.string.invalid_biller_code_must_be_enter)
        ),
        Pair(
            "invalid billerCode length must be 3",
            context.getString(R.string.invalid_biller_code_length_must_be3)
        ),
        Pair(
            "invalid terminalID must be enter",
            context.getString(R.string.invalid_terminal_id_must_be_enter)
        ),
        Pair(
            "invalid storeID or terminalID",
            context.getString(R.string.invalid_store_id_or_terminal_id)
        ),
        Pair(
            "invalid storeID must be enter",
            context.getString(R.string.invalid_store_id_must_be_enter)
        ),
        Pair(
            "invalid ref1 length more than 20",
            context.getString(R.string.invalid_ref1_length_more_than20)
        )
    )

    /**
     * "success" returns the lugent_success string, while "Success" comes back unchanged.
     */
    fun getResponseText(responseDesc: String): String {
        var result = responseDesc
        // Searches a newly created instance's table, so strings are reloaded on each call and
        // edits to this instance's list go unused; the first matching pair wins.
        LugentPayResponseDesc(context).responseDescList.find {
            it.first == responseDesc
        }?.let {
            result = it.second
        }
        return result
    }
}
