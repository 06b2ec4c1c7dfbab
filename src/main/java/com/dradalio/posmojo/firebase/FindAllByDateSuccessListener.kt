/*
 * Builds bill item rows from a query result, keyed by document id, trying the current model first
 * and the legacy model second, and hands the complete list to the callback.
 */
package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.dradalio.posmojo.firebase.pojo.BillItem
import com.dradalio.posmojo.firebase.pojo.BillItemLegacy
import com.dradalio.posmojo.firebase.pojo.BillItemRow

internal class FindAllByDateSuccessListener(private val function: (results: ArrayList<BillItemRow>) -> Unit) :
    OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(it: QuerySnapshot) {
        val result = ArrayList<BillItemRow>()
        it.forEach { qry ->
            var row: BillItemRow? = null

            try {
                row = BillItemRow(qry.id, qry.toObject(BillItem::class.java))
            } catch (e: RuntimeException) {
                row = BillItemRow(qry.id, qry.toObject(BillItemLegacy::class.java).toBillItem())
            } catch (e: Exception) {
                //do nothing
            }

            if (row != null)
                result.add(row)
        }

        function(result)
    }
}
