/*
 * Turns each document of a query result into a BillItemRow holding its id and its data mapped to
 * BillItem, in result order. It passes the whole list to the callback, which gets an empty list
 * when nothing matched.
 */
package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.dradalio.posmojo.firebase.pojo.BillItem
import com.dradalio.posmojo.firebase.pojo.BillItemRow

class FindAllSuccessListener(private val function: (data: ArrayList<BillItemRow>) -> Unit) :
    OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot) {
        val list = ArrayList<BillItemRow>()

        for (item in snapshot) {
            list += BillItemRow(
                id = item.id,
                data = item.toObject(BillItem::class.java)
            )
        }

        function(list)
    }
}
