/*
 * Stores expense templates in a Firestore collection scoped to the business, and removes their
 * images from Firebase Storage. Reads turn each snapshot into an ExpenseTemplateRow that pairs the
 * document id with the converted ExpenseTemplate. A delete runs in two steps: the document goes
 * first, then the image whose Storage path ends with the row id. Results reach callers only
 * through success callbacks, so a failed Firestore call never runs the caller's function.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.dradalio.posmojo.firebase.pojo.ExpenseTemplate
import com.dradalio.posmojo.firebase.pojo.ExpenseTemplateRow

open class ExpenseTemplateRepository(val businessId: String, var branchId: String) : BaseRepository() {

    /**
     * Built once from businessId; reassigning branchId later does not change this collection.
     */
    private val collection: CollectionReference =
        db.collection(FirestorePath.pathExpenseTemplate(businessId))

    fun save(row: ExpenseTemplateRow, function: (ExpenseTemplateRow) -> Unit) {

        // A null id means a new template, so Firestore generates the id; otherwise set overwrites
        // the existing document in full.
        val docRef = if (row.id == null) {
            collection.document()
        } else {
            collection.document(row.id!!)
        }
        docRef
            .set(
                row.data!!
            )
            .addOnSuccessListener {
                // The callback gets a new row that carries docRef.id, which is how callers learn a
                // generated id.
                function(ExpenseTemplateRow(docRef.id, row.data))
            }
    }

    fun findById(id: String, function: (ExpenseTemplate?) -> Unit) {
        collection
            .document(id).get()
            .addOnSuccessListener {
                // toObject yields null for a document that does not exist, so the callback then
                // receives null.
                function((it.toObject(ExpenseTemplate::class.java)))
            }
    }

    fun findAll(function: (ArrayList<ExpenseTemplateRow>) -> Unit) {

        collection.orderBy("name", Query.Direction.ASCENDING)
            .get()
            .addOnSuccessListener {
                val temp = ArrayList<ExpenseTemplateRow>()
                for (item in it) {

                    val id = item.id
                    val conv = item.toObject(ExpenseTemplate::class.java)
                    temp.add(ExpenseTemplateRow(id, conv))
                }
                function((temp))
            }
    }

    fun findAllLessThan(points: Double, function: (ArrayList<ExpenseTemplateRow>) -> Unit) {
        // Adding 1 stretches the bound past the given value: points 5.0 queries points < 6.0, so
        // 5.0 and 5.5 are returned along with lower values.
        collection
            .whereLessThan("points", points + 1)
            .get()
            .addOnSuccessListener {
                val temp = ArrayList<ExpenseTemplateRow>()
                for (item in it) {

                    val id = item.id
                    val conv = item.toObject(ExpenseTemplate::class.java)
                    temp.add(ExpenseTemplateRow(id, conv))
                }
                function((temp))
            }
    }

    fun newDocumentId(): String {
        // Only builds a reference with a fresh id; nothing is written until save uses it.
        val doc = collection.document()
        return doc.id
    }

    fun getPathFileNameImage(
        businessId: String,
        branchId: String,
        row: ExpenseTemplateRow
    ) =
        FirebaseStorageParm.pathExpensesImage(businessId, branchId) + row.id


    fun delete(row: ExpenseTemplateRow, function: () -> Unit) {
        // The image step starts only after the document delete succeeds, and function is run from
        // deleteImage.
        collection.document(row.id!!).delete().addOnSuccessListener {
            deleteImage(row, function)
        }

    }

    private fun deleteImage(row: ExpenseTemplateRow, function: () -> Unit) {
        // Create a storage reference from our app
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        val pathFileName = getPathFileNameImage(businessId, branchId, row)

        val imageRef = storageRef.child(pathFileName)

        // The delete finishes on success or on a failure whose class is named StorageException;
        // any other failure leaves function uncalled.
        imageRef.delete().addOnSuccessListener {
            function()
        }.addOnFailureListener {
            // A missing image is treated as already deleted
            if (it.javaClass.simpleName == "StorageException") {
                function()
            }

        }
    }

}
