/*
 * Adds image handling on top of ExpenseTemplateRepository. A bitmap is compressed to JPEG and
 * uploaded to Storage under a path ending in the row id, and its download URL is written into the
 * row before saving. With no bitmap, or when the upload fails, the row is saved as is. Reads and
 * deletes pass straight to the repository.
 */
package com.dradalio.posmojo.firebase

import android.graphics.Bitmap
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.dradalio.posmojo.firebase.pojo.ExpenseTemplateRow
import java.io.ByteArrayOutputStream

class ExpenseTemplateService(val businessId: String, val branchId: String) {

    var repo: ExpenseTemplateRepository = ExpenseTemplateRepository(businessId, branchId)

    fun saveWithImage(row: ExpenseTemplateRow, b: Bitmap?, function: (ExpenseTemplateRow) -> Unit) {
        if (b == null) {
            save(row, function)
        } else {
            // The id is fixed before uploading so that the image path and the document that save
            // later writes share the same id.
            if (row.id == null) row.id = repo.newDocumentId()
            uploadImage(b, repo.getPathFileNameImage(businessId, branchId, row)) {
                // it is null when the upload failed.
                if (it != null && it.downloadUrl != null) {
                    // image_url is set only after both the upload and the URL lookup succeed; if
                    // the lookup fails, the row is saved without a new image_url.
                    it.downloadUrl.addOnSuccessListener { uri ->
                        row.data!!.image_url = uri.toString()
                        repo.save(row) { itRow ->
                            function(itRow)
                        }
                    }.addOnFailureListener { save(row, function) }
                } else {
                    save(row, function)
                }
            }
        }
    }

    /**
     * Hands the saved row, including any generated id, back to the caller.
     */
    fun save(row: ExpenseTemplateRow, function: (ExpenseTemplateRow) -> Unit) {
        repo.save(row) {
            function(it)
        }
    }

    private fun uploadImage(b: Bitmap, pathFileName: String, function: (StorageReference?) -> Unit) {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference

        val imageRef = storageRef.child(pathFileName)

        val baos = ByteArrayOutputStream()
        // Quality 80 on the 0–100 scale; the whole encoded image is held in memory as one byte
        // array.
        b.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val data = baos.toByteArray()


        // function gets the uploaded object's reference on success or null on failure, and
        // saveWithImage treats null as a plain save.
        imageRef.putBytes(data)
            .addOnFailureListener {
                // Handle unsuccessful uploads
                function(null)
            }
            .addOnSuccessListener { taskSnapshot ->
                function(taskSnapshot.storage)
            }

    }

    fun findAll(function: (ArrayList<ExpenseTemplateRow>) -> Unit) {
        repo.findAll(function)
    }

    fun findAllLessThan(points: Double, function: (ArrayList<ExpenseTemplateRow>) -> Unit) {
         repo.findAllLessThan(points,function)
    }

    fun delete(row: ExpenseTemplateRow, function: () -> Unit) {
        repo.delete(row,function)
    }


}
