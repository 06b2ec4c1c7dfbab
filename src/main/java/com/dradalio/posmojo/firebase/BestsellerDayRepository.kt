/*
 * Reads and writes per-day bestseller documents in this branch's Firestore collection, keyed by
 * document id. Every call is asynchronous and answers through a callback from the Task listener,
 * converting snapshots to Bestseller or writing BestsellerRow data.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.Bestseller
import com.dradalio.posmojo.firebase.pojo.BestsellerRow

class BestsellerDayRepository(val businessId: String, val branchId: String)
    : BaseRepository() {
    /**
     * Only branchId picks the collection path; businessId is stored but not used here.
     */
    private val collection = db.collection( FirestorePath.pathBestsellerDay(branchId))

    fun findById (id: String, function: (Bestseller) -> Unit){
        // A missing or unconvertible document yields a default Bestseller rather than null.
        collection.document(id).get().addOnSuccessListener { documentSnapshot ->
            function (documentSnapshot.toObject(Bestseller::class.java)?: Bestseller())
        }
    }

    fun save (bestsellerDayRow: BestsellerRow, function: () -> Unit){
        collection.document(bestsellerDayRow.id!!).set(bestsellerDayRow.data).addOnSuccessListener {
            function ()
        }
    }

    fun findByMonth (yearMonthInt: Int, function: (ArrayList<BestsellerRow>) -> Unit) {
        // Slugs compare as strings with exclusive bounds, so 202405 queries between "20240500" and
        // "20240532", taking day suffixes 01 to 31.
        val start = yearMonthInt.toString() + "00"
        val end = yearMonthInt.toString() + "32"

        collection.whereGreaterThan("slug", start).whereLessThan("slug", end)
            .get()
            .addOnSuccessListener { snapshots ->
                if (snapshots.documents.isNotEmpty()){
                    val rows = arrayListOf<BestsellerRow>()
                    for (doc in snapshots.documents){
                        // Documents that fail conversion are skipped.
                        val row = doc.toObject(Bestseller::class.java)?.let { BestsellerRow(doc.id, it) }
                        row?.let { rows.add(row) }
                    }
                    function(rows)
                }else{
                    function(arrayListOf())
                }
            }
    }

    fun save(rows: ArrayList<BestsellerRow>, function: () -> Unit) {
        db.runBatch { batch->
            for (row in rows){
                batch.set(collection.document(row.id!!), row.data)
            }
        }.addOnSuccessListener {
            function()
        }.addOnFailureListener {
            function()
        }
    }
}
