/*
 * Converts a fetched document into a BillItem for the callback; a document that does not exist
 * yields null instead of an error.
 */
package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.dradalio.posmojo.firebase.pojo.BillItem

internal class FindByIdSuccessListener(private val function: (result: BillItem?) -> Unit) :
    OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(it: DocumentSnapshot) {
        function(it.toObject(BillItem::class.java))
    }
}
