/*
 * Hands the accumulated result list to the callback when the stream completes, after the
 * collecting consumer has filled it.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.BillItemRow
import io.reactivex.functions.Action

internal class ReturnResultAction(
    private val function: (results: ArrayList<BillItemRow>) -> Unit,
    private val resultArray: ArrayList<BillItemRow>
) : Action {
    override fun run() {
        function(resultArray)
    }
}
