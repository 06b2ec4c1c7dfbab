/*
 * Stores and reads address-book entries in a business-scoped Firestore collection, and deletes
 * each entry's image from Firebase Storage along with it. All methods are asynchronous and call
 * the caller's callback only on success, so a failed task never answers, except for the storage
 * case in image deletion. A null row id means the entry is not yet stored, and image paths are
 * built from the row id.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.dradalio.posmojo.firebase.pojo.AddressBook
import com.dradalio.posmojo.firebase.pojo.AddressBookRow
import java.util.ArrayList
import java.util.Date

open class AddressBookRepository(val businessId: String, var branchId: String) :
    BaseRepository() {

    /**
     * Scoped by businessId only; branchId is used just in image paths.
     */
    private val collection: CollectionReference = db.collection(FirestorePath.pathAddressBook(businessId))

    fun save(row : AddressBookRow, function : (row : AddressBookRow) -> Unit) {

        // A null id gets a Firestore-generated id; otherwise set overwrites the whole document,
        // after stamping updated_at.
        val doc = if (row.id == null) { // add new
            collection.document()
        } else { // update
            row.data.updated_at = Date()
            collection.document(row.id!!)
        }

        doc.set(row.data).addOnSuccessListener {
            // hand back the row with the id of the stored document
            function(AddressBookRow(doc.id, row.data))
        }
    }

    fun findById(id: String, function: (data: AddressBook?) -> Unit) {

        collection.document(id).get().addOnSuccessListener {
            // toObject gives null when no document has that id.
            function(it.toObject(AddressBook::class.java))
        }
    }

    fun findAll(function: (rows: ArrayList<AddressBookRow>) -> Unit) {
        collection.orderBy("name", Query.Direction.ASCENDING).get().addOnSuccessListener {

            val rows = ArrayList<AddressBookRow>()

            for (document in it) {
                val data = document.toObject(AddressBook::class.java)
                rows.add(AddressBookRow(document.id, data))
            }

            function(rows)
        }
    }

    /**
     * Matches points below points + 1, e.g. 5.0 queries below 6.0, so 5.5 is included; the rows
     * are not ordered by name.
     */
    fun findAllLessThan(points: Double, function: (rows: ArrayList<AddressBookRow>) -> Unit) {
        collection.whereLessThan("points", points + 1).get().addOnSuccessListener {
            val rows = ArrayList<AddressBookRow>()

            for (document in it) {
                val data = document.toObject(AddressBook::class.java)
                rows.add(AddressBookRow(document.id, data))
            }

            function(rows)
        }
    }

    /**
     * Creates an id locally without writing, so an image can be named before the document exists.
     */
    fun newDocumentId(): String {
        val doc = collection.document()
        return doc.id
    }

    fun getPathFileNameImage(businessId : String, branchId : String, row : AddressBookRow) : String {
        return "${FirebaseStorageParm.pathAddressBookImage(
            businessId,
            branchId
        )}${row.id}"
    }

    fun delete(row: AddressBookRow, function: () -> Unit) {
        val doc = collection.document(row.id!!)
        // Image removal starts only after the document delete succeeds.
        doc.delete().addOnSuccessListener { deleteImage(row, function) }
    }


    private fun deleteImage(row: AddressBookRow, function: () -> Unit) {

        val storage = FirebaseStorage.getInstance()
        val image_ref = storage.reference.child(getPathFileNameImage(businessId, branchId, row))
        image_ref.delete()
            .addOnSuccessListener {
                function()
            }
            .addOnFailureListener {
                // Other failure types leave the callback uncalled.
                if (it::class.java.simpleName == "StorageException") {
                    function()
                }
            }
    }

}
