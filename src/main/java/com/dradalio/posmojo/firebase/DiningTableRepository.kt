/*
 * Reads and writes dining-table documents in one branch's Firestore collection and hands every
 * result to a callback instead of returning it. A DiningTableRow pairs a document id with its
 * DiningTable data, and a null id marks a row not yet stored.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.Query
import com.dradalio.posmojo.firebase.pojo.DiningTable
import com.dradalio.posmojo.firebase.pojo.DiningTableRow

open class DiningTableRepository(branchId: String) : BaseRepository() {

    private val collection = db.collection(FirestorePath.pathDiningTable(branchId))


    /**
     * The callback runs only if the read succeeds, and it gets null when no document has this id.
     */
    fun findById(goods_unitId: String, function: (DiningTable?) -> Unit) {
        collection.document(goods_unitId).get().addOnSuccessListener {

            val data = it.toObject(DiningTable::class.java)
                function(data)
        }
    }

    fun checkDuplicate(row: DiningTableRow, function: (Boolean) -> Unit) {
        collection.whereEqualTo("name", row.data.name)
            .get().addOnSuccessListener {
                // A name match is a duplicate unless one of the matches is this row. For example,
                // re-saving row "x" unchanged finds document "x" and reports false.
                if (it.size() > 0) {
                    if (row.id != null) {
                        val rowID = it.documents.find { a -> a.id == row.id }
                        if (rowID != null)
                            function(false) // not really a duplicate
                        else
                            function(true)
                    } else {
                        function(true)
                    }
                } else {
                    function(false)
                }
            }
    }

    fun add(table: DiningTable, function: (DiningTableRow) -> Unit) {
        // document() makes the id on the client, so the callback runs at once without waiting for
        // the write.
        val ref = collection.document()
        ref.set(table)
        val id = ref.id
        function(DiningTableRow(id, table))
    }


    fun save(row: DiningTableRow, function: (DiningTableRow) -> Unit) {
        val id: String? = row.id
        if (id != null) {
            // set replaces the whole stored document with row.data.
            collection.document(id).set(row.data)
            function(row)
        } else {
            val ref = collection.document()
            ref.set(row.data)
            function(DiningTableRow(ref.id, row.data))
        }
    }

    fun findAll(function: (ArrayList<DiningTableRow>) -> Unit) {

        // Rows arrive sorted by name, and the callback runs only on success.
        collection.orderBy("name", Query.Direction.ASCENDING).get().addOnSuccessListener {
            val result: ArrayList<DiningTableRow> = ArrayList()

            for (data in it) {
                val id = data.id
                val itemUnit = data.toObject(DiningTable::class.java)
                result.add(DiningTableRow(id, itemUnit))
            }
            function(result)
        }
    }

    fun add(itemUnit: ArrayList<DiningTableRow>, function: () -> Unit) {
        val batch = db.batch()

        for (item in itemUnit) {
            // Each item gets a fresh id and any id on the row is ignored. The callback waits for
            // the whole batch to commit.
            val ref = collection.document()
            batch.set(ref, item.data)
        }

        batch.commit().addOnSuccessListener { function() }
    }

}
