/*
 * Stores shop menu items as Firestore documents in a branch's menu collection, and removes an
 * item's Storage image when the item is deleted. Every call is asynchronous and reports only
 * through its callback, on success; delete chains the document removal into deleteImage, so the
 * callback fires after both steps.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.dradalio.posmojo.firebase.pojo.ShopMenu
import com.dradalio.posmojo.firebase.pojo.ShopMenuRow
import java.util.Date

open class ShopMenuRepository(val businessId: String, var branchId: String): BaseRepository() {

    /**
     * Resolved once at construction, so later assignments to branchId do not change which
     * collection is used.
     */
    private val collection: CollectionReference = db.collection(FirestorePath.pathShopMenu(branchId))

    fun save(row: ShopMenuRow, function: (row: ShopMenuRow) -> Unit) {
        // A null id creates a document with a Firestore-generated id; an existing id overwrites
        // that document and stamps updated_at first.
        val doc = if (row.id == null) {
            collection.document()           // create new document
        } else {
            row.data.updated_at = Date()
            collection.document(row.id!!)   // update
        }
        doc.set(row.data)
            .addOnSuccessListener {
                // Hands back the document id, including one that was just generated.
                function(ShopMenuRow(doc.id, row.data))
            }
    }

    fun findById(id: String, function: (menu: ShopMenu?) -> Unit) {
        collection.document(id).get().addOnSuccessListener {
            function(it.toObject(ShopMenu::class.java))
        }
    }

    fun findAll(function: (menuList: ArrayList<ShopMenuRow>) -> Unit) {
        collection.orderBy("name", Query.Direction.ASCENDING).get().addOnSuccessListener {
            val menuList = ArrayList<ShopMenuRow>()
            it.forEach { doc ->
                menuList.add(ShopMenuRow(doc.id, doc.toObject(ShopMenu::class.java)))
            }
            function(menuList)
        }
    }

    fun findAllLessThan(points: Double, function: (menuList: ArrayList<ShopMenuRow>) -> Unit) {
        // Adding 1.0 widens the bound: for points 5.0 the query is points < 6.0, so items with 5.0
        // or 5.5 points match.
        collection.whereLessThan("points", points + 1.0).get().addOnSuccessListener {
            val menuList = ArrayList<ShopMenuRow>()
            it.forEach { doc ->
                menuList.add(ShopMenuRow(doc.id, doc.toObject(ShopMenu::class.java)))
            }
            function(menuList)
        }
    }

    fun delete(row: ShopMenuRow, function: () -> Unit) {
        // Requires a non-null id; the image is removed only after the document delete succeeds.
        collection.document(row.id!!).delete().addOnSuccessListener {
            deleteImage(row, function)
        }
    }

    private fun deleteImage(row: ShopMenuRow, function: () -> Unit) {
        val storage = FirebaseStorage.getInstance().reference
        val fileRef = storage.child(getPathFileNameImage(businessId, branchId, row))
        fileRef.delete()
            .addOnSuccessListener { function() }
            .addOnFailureListener {
                // A StorageException still completes the delete for the caller; any other failure
                // leaves the callback uncalled.
                if(it.javaClass.simpleName == "StorageException") {
                    function()
                }
            }
    }

    fun getPathFileNameImage(businessId: String, branchId: String, row: ShopMenuRow): String {
        return ""
    }
}
