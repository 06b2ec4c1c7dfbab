/*
 * Saves category rows through CategoryRepository, first uploading an optional bitmap as a JPEG to
 * Firebase Storage and copying the file's download URL into the row's image_url. Every result
 * reaches the caller through a callback, not a return value. Deletion removes the row's stored
 * image before the row itself.
 */
package com.dradalio.posmojo.firebase

import android.graphics.Bitmap
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.dradalio.posmojo.firebase.pojo.CategoryRow
import java.io.ByteArrayOutputStream

class CategoryService(val businessId: String) {

    var repo = CategoryRepository(businessId)


    fun save(row: CategoryRow, b: Bitmap?, function: (CategoryRow) -> Unit) {
        if (b != null) {
            // A new row gets its document id here, before the repository derives the image path
            // from that row.
            if (row.id == null) row.id = repo.newDocumentId()
            uploadImage(b, repo.getPathFileNameImage(businessId, row)) {
                // A null reference means the upload failed, and the row is then saved with
                // image_url unchanged.
                if (it != null) {
                    // Saving waits for the download URL; if that lookup fails, the row is saved
                    // with its existing image_url.
                    it.downloadUrl.addOnSuccessListener { uri ->
                        row.data.image_url = uri.toString()
                        repo.save(row) { itRow ->
                            function(itRow)
                        }
                    }.addOnFailureListener { save(row, function) }
                } else {
                    repo.save(row) { itRow ->
                        function(itRow)
                    }
                }

            }
        } else {
            repo.save(row) {
                function(it)
            }
        }
    }

    fun save(categoryRow: CategoryRow, function: (CategoryRow) -> Unit) {
        repo.save(categoryRow) {
            function(it)
        }
    }


    /**
     * Compresses the bitmap to JPEG at quality 80 and uploads the bytes. The callback gets the
     * uploaded file's reference on success or null on failure, so it runs once, from whichever
     * listener fires.
     */
    private fun uploadImage(b: Bitmap, pathFileName: String, function: (StorageReference?) -> Unit) {
        val firebaseStorage = FirebaseStorage.getInstance()
        val storageRef = firebaseStorage.reference
        val imagesRef: StorageReference = storageRef.child(pathFileName)
        val baos = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val data = baos.toByteArray()
        val uploadTask = imagesRef.putBytes(data)
        uploadTask.addOnFailureListener {
            function(null)
        }.addOnSuccessListener { taskSnapshot ->
            function(taskSnapshot.storage)

        }
    }

    fun checkDuplicate(categoryRow: CategoryRow, function: (Boolean) -> Unit) {
        repo.checkDuplicate(categoryRow) {
            function(it)
        }
    }

    fun findAll(function: (ArrayList<CategoryRow>) -> Unit) {
        repo.findAll(function)
    }

    /**
     * The row is deleted only inside the image deletion's callback, so the caller's function runs
     * after both steps.
     */
    fun delete(row: CategoryRow, function: () -> Unit) {
        repo.deleteImage(businessId, row) {
            repo.delete(row, function)
        }

    }

    fun clearAll(function: () -> Unit) {
        repo.clearAll(businessId, function)
    }


}
