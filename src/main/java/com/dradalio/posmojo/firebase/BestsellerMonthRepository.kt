/*
 * Reads and writes monthly bestseller documents in a Firestore collection chosen by branch, and
 * calls each callback from a Firestore task listener. Single lookups fall back to an empty
 * Bestseller, year lookups filter on the slug field, and saves store each row's data under its id,
 * either one at a time or in one batch.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.Bestseller
import com.dradalio.posmojo.firebase.pojo.BestsellerRow

class BestsellerMonthRepository(val businessId: String, val branchId: String) : BaseRepository() {

    private val collection = db.collection(FirestorePath.pathBestsellerMonth(branchId))

    fun findById(id: String, function: (data: Bestseller) -> Unit) {
        collection.document(id).get().addOnSuccessListener {
            // A missing document or failed conversion becomes a default Bestseller, so a
            // successful read hands the callback a non-null value.
            function.invoke(it.toObject(Bestseller::class.java) ?: Bestseller())
        }
    }

    fun save(bestsellerDayRow: BestsellerRow, function: () -> Unit) {
        // A row with a null id throws here before anything is written.
        collection.document(bestsellerDayRow.id!!).set(bestsellerDayRow.data)
                .addOnSuccessListener {
                    function.invoke()
                }
    }

    fun findByYear(yearInt: Int, function: (data: ArrayList<BestsellerRow>) -> Unit) {
        // Month slugs of the year lie strictly between "<year>00" and "<year>13"
        val queryStart = yearInt.toString() + "00"
        val queryEnd = yearInt.toString() + "13"
        collection
                .whereGreaterThan("slug", queryStart)
                .whereLessThan("slug", queryEnd).get().addOnSuccessListener { snapshot ->
                    if (!snapshot.documents.isNullOrEmpty()) {
                        val rows = snapshot.documents.mapNotNull {
                            // Documents that fail to convert are dropped, so each row pairs an id
                            // with real data.
                            it.toObject(Bestseller::class.java)?.let { bestseller ->
                                BestsellerRow(it.id, bestseller)
                            }
                        }
                        function.invoke(arrayListOf(*rows.toTypedArray()))
                    } else {
                        function.invoke(arrayListOf())
                    }
                }
    }

    fun save(rows: ArrayList<BestsellerRow>, function: () -> Unit) {
        // Setting every row inside one batch makes the writes commit together or not at all.
        db.runBatch { ref ->
            rows.forEach {
                ref.set(collection.document(it.id!!), it.data)
            }
        }.addOnSuccessListener {
            function.invoke()
        }.addOnFailureListener {
            // The callback also runs when the batch fails, so callers continue either way without
            // learning which happened.
            function.invoke()
        }
    }

}
