/*
 * Forwards a raw query snapshot to the callback unchanged, so any parsing is up to the caller.
 */
package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

internal class GetSuccessListener(private val function: (result: QuerySnapshot) -> Unit) :
    OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(it: QuerySnapshot) {
        function(it)
    }
}
