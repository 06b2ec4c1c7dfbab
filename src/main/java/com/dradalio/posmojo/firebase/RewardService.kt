/*
 * Stores reward rows through a repository scoped to one business and branch, and can upload a
 * bitmap to Firebase Storage first. With a bitmap, the row gets an id and the image is uploaded as
 * JPEG to a path built by the repository. The image's download URL is then written into the row's
 * data, and only after that is the row saved. If any step of the upload fails, the row is still
 * saved, just without a new image URL. Listing, filtering and deleting pass straight to the
 * repository.
 */
package com.dradalio.posmojo.firebase

import android.graphics.Bitmap
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.dradalio.posmojo.firebase.pojo.RewardRow
import java.io.ByteArrayOutputStream

class RewardService(val businessId: String, val branchId: String) {

    var repo = RewardRepository(businessId, branchId)

    fun saveWithImage(row: RewardRow, b: Bitmap?, function: (RewardRow?) -> Unit) {
        if (b == null) {
            save(row, function)
        } else {
            // The id is set before the path is built, so the uploaded image and the saved row use
            // the same row id.
            if (row.id == null) row.id = repo.newDocumentId()
            val pathFileName =
                repo.getPathFileNameImage(businessId, branchId, row)
            uploadImage(b, pathFileName) { sr ->
                if (sr?.downloadUrl != null)
                    sr.downloadUrl.addOnSuccessListener { uri ->
                        row.data.image_intro_url = uri.toString()
                        repo.save(row) { itRow -> function(itRow) }
                    }.addOnFailureListener { save(row, function) }
                else
                    save(row, function)
            }
        }
    }

    fun save(rewardRow: RewardRow, function: (RewardRow?) -> Unit) {
        repo.save(rewardRow) {
            function(it)
        }
    }

    // Uploads the bitmap as JPEG; the callback gets null when the upload fails.
    private fun uploadImage(
        b: Bitmap,
        pathFileName: String,
        function: (StorageReference?) -> Unit
    ) {
        val storage = FirebaseStorage.getInstance()
        val imagesRef = storage.reference.child(pathFileName)
        val baos = ByteArrayOutputStream()
        // The bitmap is compressed in memory and sent as one byte array, so nothing is written to
        // local files.
        b.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val data = baos.toByteArray()
        val uploadTask = imagesRef.putBytes(data)

        uploadTask.addOnFailureListener {
            function(null)
        }.addOnSuccessListener { taskSnapshot ->
            function(taskSnapshot.storage)
        }
    }
    fun findAll(function: (ArrayList<RewardRow>) -> Unit) {
        repo.findAll(function)
    }

    fun findAllLessThan(points: Double, function: (ArrayList<RewardRow>) -> Unit) {
        repo.findAllLessThan(points,function)
    }

    fun delete(row: RewardRow, function: () -> Unit) {
        repo.delete(row,function)
    }
}
