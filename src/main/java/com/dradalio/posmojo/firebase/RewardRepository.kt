package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.dradalio.posmojo.firebase.pojo.Reward
import com.dradalio.posmojo.firebase.pojo.RewardRow
import java.util.Date

open class RewardRepository(val businessId: String, var branchId: String) : BaseRepository() {
    private val collection = db.collection(FirestorePath.pathReward(branchId))

    fun save(row: RewardRow, function: (RewardRow) -> Unit) {
        var ref: DocumentReference
        // A null id gets a new document with a generated id. Only existing rows get updated_at
        // set.
        if (row.id == null) {
            ref=   collection.document()
        }
        else {
            row.data.updated_at= Date()
            ref=   collection.document(row.id!!)
        }
        ref.set(row.data).addOnSuccessListener {
            // Passes ref.id so a newly added row learns its generated id.
            function(RewardRow(ref.id, row.data))
        }
    }

    fun findById(id: String, function: (Reward?) -> Unit) {
        collection.document(id).get().addOnSuccessListener {
            function(it.toObject(Reward::class.java))
        }
    }

    fun findAll(function: (ArrayList<RewardRow>) -> Unit) {
        collection.orderBy("name", Query.Direction.ASCENDING).get().addOnSuccessListener {
            val result = ArrayList<RewardRow>()
            for (doc in it) {
                result.add(RewardRow(doc.id, doc.toObject(Reward::class.java)))
            }
            function(result)
        }
    }

    fun findAllLessThan(points: Double, function: (ArrayList<RewardRow>) -> Unit) {
        // Less than or equal keeps rewards costing exactly points. For example, 100 points
        // includes a 100-point reward.
        collection.whereLessThanOrEqualTo("points", points)
            .get().addOnSuccessListener {
                val result = ArrayList<RewardRow>()
                for (doc in it) {
                    result.add(RewardRow(doc.id, doc.toObject(Reward::class.java)))
                }
                function(result)
            }
    }

    fun newDocumentId(): String {
        val doc = collection.document()
        return doc.id
    }

    fun getPathFileNameImage(businessId: String, branchId: String, row: RewardRow): String {
        // The image file is named by row id; saveWithImage gives a new row its id first.
        return  FirebaseStorageParm.pathRewardImage(businessId, branchId)+ row.id
    }

    fun delete(row: RewardRow, function: () -> Unit){
        // The image is removed only after the document delete succeeds. If that delete fails, the
        // callback never runs.
        collection.document(row.id!!).delete().addOnSuccessListener {
            deleteImage(row, function)
        }
    }

    private fun deleteImage(row: RewardRow, function: () -> Unit) {
        // Create a storage reference from our app
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference

        // Create a reference to the file to delete
        val fileRef = storageRef.child(getPathFileNameImage(businessId, branchId,row))

        // Delete the file
        fileRef.delete().addOnSuccessListener {
            function()
        }.addOnFailureListener {
            // Only a StorageException still completes the callback. Any other failure leaves it
            // uncalled.
            when (it::class.simpleName) {
                "StorageException"-> {   // a storage error (e.g. no image stored) still completes the delete
                    function()
                }
            }
        }
    }
}
