/*
 * Reads and writes PointzUser documents in one Firestore collection and passes results to
 * caller-supplied callbacks instead of returning them. Each read pairs a document id with its
 * mapped PointzUser in a PointzUserRow. Save uses whether a row has an id to choose between
 * creating a new document and overwriting an existing one.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.Query
import com.dradalio.posmojo.firebase.pojo.PointzUser
import com.dradalio.posmojo.firebase.pojo.PointzUserRow

open class PointzUserRepository : BaseRepository() {

    /**
     * Resolved once per instance from the db inherited from BaseRepository.
     */
    private val collection: CollectionReference = db.collection(FirestorePath.pathPointzUser())

    fun findById(pointzUserId: String, function: (PointzUserRow?) -> Unit) {
        // Runs the callback only on a successful read; if the read fails, the callback is never
        // invoked.
        collection
                .document(pointzUserId)
                .get()
                .addOnSuccessListener { result ->
                    if (result.exists()) {
                        val pointzUser = result.toObject(PointzUser::class.java)
                        val id = result.id
                        // toObject returns null only for a missing document, and exists() was
                        // checked above, so the !! holds here.
                        var row = PointzUserRow(id, pointzUser!!)
                        function(row)
                    } else {
                        function(null)
                    }
                }
    }

    fun findAll(function: (ArrayList<PointzUserRow>) -> Unit) {
        // Firestore's orderBy drops documents that lack a name field, so such users never appear
        // in the list.
        collection
                .orderBy("name", Query.Direction.ASCENDING)
                .get()
                .addOnSuccessListener { result ->
                    val rows = ArrayList<PointzUserRow>()
                    for (doc in result) {
                        var id = doc.id
                        var user = doc.toObject(PointzUser::class.java)

                        rows.add(PointzUserRow(id, user))
                    }
                    // An empty collection still calls back, with an empty list.
                    function(rows)
                }
    }

    fun save(pointzUserRow: PointzUserRow, function: (PointzUserRow) -> Unit) {
        if (pointzUserRow.id == null) {
            // document() with no path makes a random id locally, so the new id is known before the
            // write reaches the server.
            val documentRef = collection.document()
            documentRef.set(pointzUserRow.data)
            // Calls back at once, before set completes, with the generated id in place of the null
            // one.
            function(PointzUserRow(documentRef.id, pointzUserRow.data))
        } else {
            collection.document(pointzUserRow.id!!).set(pointzUserRow.data)
            function(pointzUserRow)
        }
    }
}
