/*
 * Reads and writes bestseller documents in a Firestore collection whose path comes from branchId,
 * handing every result back through a callback. Documents are read by id or by a year's range of
 * slug values, and written one row at a time or many in one batch. Only the batch save calls back
 * on failure; the other methods call back only on success.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.Bestseller
import com.dradalio.posmojo.firebase.pojo.BestsellerRow

class BestsellerYearRepository(
    val businessId: String,
    val branchId:String) : BaseRepository() {
    private val collection = db.collection(FirestorePath.pathBestsellerYear(branchId))

    fun findById(id: String, function: (result:Bestseller) -> Unit) {
        collection.document(id).get().addOnSuccessListener { document ->
            function(document.toObject(Bestseller::class.java) ?: Bestseller())
        }
    }

    fun save(bestsellerDayRow: BestsellerRow, function: () -> Unit) {
        // Each row must carry an id, since a null id throws before anything is written.
        collection.document(bestsellerDayRow.id!!)
            .set(bestsellerDayRow.data)
            .addOnSuccessListener {
                function()
            }
    }

    fun findByYear(yearInt:Int, function: (result: ArrayList<BestsellerRow>) -> Unit) {
        // For 2024 the bounds are "202401" and "202412"; slugs are compared as strings, and both
        // bounds are inclusive.
        val start = "${yearInt}01"
        val end = "${yearInt}12"
        collection
            .whereGreaterThanOrEqualTo("slug",start)
            .whereLessThanOrEqualTo("slug",end)
            .get()
            .addOnSuccessListener { document ->
                if (document.documents.isNotEmpty()) {
                    val result = ArrayList<BestsellerRow>()
                    for (document in document.documents) {
                        val bestseller = document.toObject(Bestseller::class.java)
                        // Documents that do not convert to Bestseller are skipped rather than
                        // added as empty rows.
                        bestseller?.let {
                            BestsellerRow(document.id,bestseller)
                        }?.also { result.add(it) }
                    }
                    function(result )
                } else {
                    // An empty query still calls back, with an empty list.
                    function(arrayListOf() )
                }
            }
    }



    fun save(rows: ArrayList<BestsellerRow>, function: () -> Unit) {

        // The batch commits all rows together or none of them.
        val batch = db.runBatch {
            for (row in rows) {
                it.set(collection.document(row.id!!), row.data)
            }
        }
        // the callback runs whether the batch succeeds or fails
        batch.addOnSuccessListener {
            function()
        }
        batch.addOnFailureListener {
            function()
        }
    }
}
