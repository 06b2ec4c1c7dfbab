/*
 * Reads and writes point-redeem documents in a collection whose path depends on the branch id.
 * Each document's id and PointRedeem data travel together as a PointRedeemRow. Every method
 * answers through a callback that runs only when Firestore reports success.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.PointRedeem
import com.dradalio.posmojo.firebase.pojo.PointRedeemRow

open class PointRedeemRepository(branchId: String) : BaseRepository() {

    private val collection = db.collection(FirestorePath.pathPointRedeem(branchId))

    fun save(row: PointRedeemRow, function: (PointRedeemRow) -> Unit) {
        // A null id makes a new auto-id document; otherwise the document with that id is created
        // or fully overwritten.
        val doc = if (row.id == null) collection.document() else collection.document(row.id!!)
        doc.set(row.data)
            .addOnSuccessListener {
                // The returned row carries doc.id, so a newly generated id reaches the caller.
                function(PointRedeemRow(doc.id, row.data))
            }
    }

    fun findById(id: String, function: (PointRedeem?) -> Unit) {
        collection.document(id).get()
            .addOnSuccessListener { snapshot ->
                val data = snapshot.toObject(PointRedeem::class.java)
                function(data)
            }
    }

    fun findAll(function: (ArrayList<PointRedeemRow>) -> Unit) {
        collection.get()
            .addOnSuccessListener { result ->
                val ret = arrayListOf<PointRedeemRow>()
                for (doc in result) {
                    val docId = doc.id
                    val data = doc.toObject(PointRedeem::class.java)
                    ret.add(PointRedeemRow(docId, data))
                }
                function(ret)
            }
    }

    fun findAllLessThan(points: Double, function: (ArrayList<PointRedeemRow>) -> Unit) {
        // The bound is points + 1, exclusive: for points = 100, entries with 100 or 100.5 match,
        // while 101 does not.
        collection.whereLessThan("points", points + 1).get()
            .addOnSuccessListener { result ->
                val ret = arrayListOf<PointRedeemRow>()
                for (doc in result) {
                    val docId = doc.id
                    val data = doc.toObject(PointRedeem::class.java)
                    ret.add(PointRedeemRow(docId, data))
                }
                function(ret)
            }
    }

}
