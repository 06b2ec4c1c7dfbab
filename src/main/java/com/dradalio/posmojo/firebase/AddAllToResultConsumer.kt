/*
 * Appends every list of bill item rows it receives to one shared result list, which the caller
 * reads afterwards.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.BillItemRow
import io.reactivex.functions.Consumer

internal class AddAllToResultConsumer(private val resultArray: ArrayList<BillItemRow>) : Consumer<ArrayList<BillItemRow>> {
    override fun accept(t: ArrayList<BillItemRow>) {
        resultArray.addAll(t)
    }
}
