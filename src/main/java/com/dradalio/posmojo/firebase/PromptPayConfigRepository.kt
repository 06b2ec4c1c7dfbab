/*
 * Keeps PromptPay configuration documents in one Firestore collection. Configs can be listed by
 * business, or kept per branch using the branch id as the document id. getByIdOrAdd writes a
 * default config when a branch has none. save overwrites the branch document with the row's data.
 * Results are delivered through callbacks.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.CollectionReference
import com.dradalio.posmojo.firebase.pojo.PromptPayConfig
import com.dradalio.posmojo.firebase.pojo.PromptPayConfigRow

class PromptPayConfigRepository : BaseRepository() {

    internal val collection: CollectionReference = db.collection(FirestorePath.pathPromptPayConfig())

    /**
     * Calls back at once with the same object it was given, without waiting for the write to
     * finish.
     */
    fun add(row: PromptPayConfig, function: (PromptPayConfig) -> Unit) {
        val documentRef = collection.document()
        val id = documentRef.id
        documentRef.set(row)
        function(row)
    }

    fun findByBusiness(businessId: String, function: (List<PromptPayConfig>) -> Unit) {
        collection
                .whereEqualTo("business_id", businessId)
                .get().addOnSuccessListener { result ->
                    if (result.isEmpty) {
                        // When no config matches, the callback receives an empty list rather than
                        // nothing.
                        function(ArrayList())
                    } else {
                        val rows = result.map { doc ->
                            val data = doc.data
                            data["qr_pay_params"] = null
                            doc.toObject(PromptPayConfig::class.java)
                        }
                        function(rows)
                    }
                }
    }

    // Stores a default config under the branch id when none exists yet.
    fun getByIdOrAdd(branchId: String, function: (PromptPayConfigRow) -> Unit) {
        // Fetches the document whose id is the branch id, so there is at most one config per
        // branch.
        collection.document(branchId).get()
                .addOnSuccessListener { snapshot ->
                    val row = PromptPayConfig()
                    if (snapshot.exists()) {
                        val config = snapshot.toObject(PromptPayConfig::class.java)
                        function(PromptPayConfigRow(snapshot.id, config))
                    } else {
                        // Calls back only after the default write succeeds, returning it under the
                        // branch id.
                        collection.document(branchId).set(row)
                                .addOnSuccessListener {
                                    function(PromptPayConfigRow(branchId, row))
                                }
                    }
                }
    }

    fun save(promptPayConfigRow: PromptPayConfigRow, function: () -> Unit) {
        // Both the row's id and its data must be non-null. The callback runs only after the write
        // succeeds.
        collection.document(promptPayConfigRow.id!!).set(promptPayConfigRow.data!!)
                .addOnSuccessListener {
                    function()
                }
    }
}
