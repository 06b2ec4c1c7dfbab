/*
 * Reads and writes item units in one business's Firestore collection, and reports results through
 * callbacks instead of return values. Each document has a Firestore document id (row.id) and a
 * separate numeric id field (data.id). save and genId assign ascending numeric ids, while both add
 * methods store data as given. Most callbacks fire only from success listeners, so a failed query
 * calls nothing back.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.Query
import com.dradalio.posmojo.firebase.pojo.ItemUnit
import com.dradalio.posmojo.firebase.pojo.ItemUnitRow

class ItemUnitRepository(BusinessId: String) : BaseRepository() {

    private val collection = db.collection(FirestorePath.pathItemUnit(BusinessId))

    /**
     * The callback gets null when the document does not exist, because toObject returns null for a
     * missing snapshot.
     */
    fun findById(goods_unitId: String, function: (ItemUnit?) -> Unit) {
        collection.document(goods_unitId).get().addOnSuccessListener {
            function(it.toObject(ItemUnit::class.java))
        }
    }

    // A name counts as a duplicate unless the only match is the row itself.
    fun checkDuplicate(row: ItemUnitRow, function: (Boolean) -> Unit) {
        collection.whereEqualTo("name", row.data.name).get().addOnSuccessListener {
            if (it.size() > 0) {
                if (row.id != null) {
                    // This gives false whenever the row's own document is among the matches. For
                    // example, if the row has id abc and the query returns abc, the result is
                    // false; a match on other ids alone gives true.
                    val doc = it.documents.firstOrNull { doc -> doc.id == row.id }
                    function(doc == null)
                } else {
                    function(true)
                }
            } else
                function(false)
        }
    }

    fun add(row: ItemUnit, function: (ItemUnitRow) -> Unit) {
        // document() makes a new auto-id reference locally, and the callback gets that id without
        // waiting for the write to finish.
        val id = collection.document()
        id.set(row)
        function(ItemUnitRow(id.id, row))
    }

    fun save(row: ItemUnitRow, function: (ItemUnitRow) -> Unit) {
        if (row.id != null) {
            // An existing document that has no numeric id gets one from genId before it is
            // overwritten with row.data.
            if (row.data.id == null) {
                genId {
                    row.data.id = it
                    collection.document(row.id!!).set(row.data)
                    function(row)
                }
            } else {
                collection.document(row.id!!).set(row.data)
                function(row)
            }
        } else {
            // A new row gets the next numeric id first, then a new auto-id document; the callback
            // receives a new ItemUnitRow, not the passed one.
            genId { itemUnitId ->
                row.data.id = itemUnitId
                val id = collection.document()
                id.set(row.data)
                function(ItemUnitRow(id.id, row.data))
            }
        }
    }

    // Next id is one above the highest stored id, or 1 for an empty collection.
    fun genId(function: (Int) -> Unit) {
        collection.orderBy("id", Query.Direction.DESCENDING).limit(1).get().addOnSuccessListener {
            if (it.isEmpty) {
                function(1)
            } else {
                // The field is read through its string form, so a stored 7 becomes "7" and then 8.
                function(it.documents[0]["id"].toString().toInt() + 1)
            }
        }
    }

    fun findAll(function: (ArrayList<ItemUnitRow>) -> Unit) {
        collection.orderBy("name", Query.Direction.ASCENDING).get()
                .addOnSuccessListener {
                    val list = ArrayList<ItemUnitRow>()
                    for (item in it) {
                        list.add(ItemUnitRow(item.id, item.toObject(ItemUnit::class.java)))
                    }
                    function(list)
                }
    }

    fun add(rows: ArrayList<ItemUnitRow>, function: () -> Unit) {
        val batch = db.batch()
        for (x in rows) {
            // Every row goes into a new auto-id document, ignoring row.id, and all the writes
            // commit together.
            batch.set(collection.document(), x.data)
        }
        batch.commit().addOnSuccessListener { function() }
    }

    fun clearAll(function: () -> Unit) {
        collection.get().addOnSuccessListener { it ->
            db.runBatch { batch ->
                for (doc in it.documents) {
                    batch.delete(doc.reference)
                }
            }.addOnSuccessListener {
                function()
            }.addOnFailureListener {
                // The callback also runs on failure, so callers go on after a failed delete; only
                // a failed initial read leaves them with no callback.
                function()
            }
        }

    }
}
