/*
 * Keeps one payment config document per branch in a Firestore collection, using the branch id as
 * the document id. getByIdOrAdd reads that document, or writes a default LugentPayConfig when it
 * is absent. save overwrites the document from a row's id and data. Results are handed to callers
 * through callbacks, not return values.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.LugentPayConfig
import com.dradalio.posmojo.firebase.pojo.LugentPayConfigRow

class LugentPayConfigRepository : BaseRepository() {

    private val collection = db.collection(FirestorePath.pathLugentPayConfig())

    fun add(lugentPayConfig: LugentPayConfig, function: (LugentPayConfigRow) -> Unit) {
        val doc = collection.document()
        doc.set(lugentPayConfig)
        val row = LugentPayConfigRow(doc.id, lugentPayConfig)
        function(row)
    }

    fun getByIdOrAdd(branchId: String, function: (LugentPayConfigRow) -> Unit) {
        collection.document(branchId).get().addOnSuccessListener { result ->
            if (result.exists()) {
                val id = result.id
                val lugentPayConfig = result.toObject(LugentPayConfig::class.java)
                function(LugentPayConfigRow(id, lugentPayConfig))
            } else {
                // No config stored for this branch yet: create a default one
                val lugentPayConfig = LugentPayConfig()
                // A default is written under the branch id, so later reads find it; the callback
                // runs only after this write succeeds.
                collection.document(branchId).set(lugentPayConfig)
                    .addOnSuccessListener {
                        function(LugentPayConfigRow(branchId, lugentPayConfig))
                    }
            }
        }
    }

    fun save(lugentPayConfigRow: LugentPayConfigRow, function: () -> Unit) {
        // Both id and data must be non-null, or this throws; set replaces the whole document.
        collection.document(lugentPayConfigRow.id!!).set(lugentPayConfigRow.data!!)
            .addOnSuccessListener {
                function()
            }
    }


    fun getById(lugentPayConfigId: String, function: (LugentPayConfigRow) -> Unit) {

    }

}
