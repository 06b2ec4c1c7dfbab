/*
 * Reads and writes business documents in one Firestore collection. A business is looked up by
 * document id or by its owner's user id. Save creates a document or overwrites one, and hands back
 * the stored row.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.CollectionReference
import com.dradalio.posmojo.firebase.pojo.Business
import com.dradalio.posmojo.firebase.pojo.BusinessRow

class BusinessRepository : BaseRepository() {

    private val collection: CollectionReference = db.collection(FirestorePath.pathBusiness())


    fun findById(BusinessId: String, function: (BusinessRow) -> Unit) {

        collection.document(BusinessId).get().addOnSuccessListener {

            // The !! throws if the document is missing or cannot be mapped to Business.
            function(BusinessRow(it.id, it.toObject(Business::class.java)!!))

        }

    }


    fun findByOwner(userIdOwner: String, function: (BusinessRow?) -> Unit) {

        collection.whereEqualTo("user_id_owner", userIdOwner).get().addOnSuccessListener {

            // The callback gets null when the owner has no business.
            if (it.isEmpty) {
                function(null)
            } else {

                // If several businesses share the owner, only the first is returned.
                val data = it.first()
                function(BusinessRow(data.id, data.toObject(Business::class.java)))

            }

        }

    }


    fun save(row: BusinessRow, function: (BusinessRow) -> Unit) {

        val reference = if (row.id == null) {
            collection.document()
        } else {
            collection.document(row.id!!)
        }

        reference.set(row.data)
                .addOnSuccessListener {

                    function(BusinessRow(reference.id, row.data))

                }

    }


}
