/*
 * Adds image handling on top of ShopMenuRepository: saveWithImage compresses a bitmap, uploads it
 * to Storage, records its download URL on the row and then saves the row. The other methods pass
 * straight through to the repository, and results arrive only through callbacks.
 */
package com.dradalio.posmojo.firebase

import android.graphics.Bitmap
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.dradalio.posmojo.firebase.pojo.ShopMenuRow
import java.io.ByteArrayOutputStream

class ShopMenuService(val businessId: String, val branchId: String) {
    var repo = ShopMenuRepository(businessId = businessId, branchId = branchId)

    fun saveWithImage(row: ShopMenuRow, b: Bitmap?, function: (row: ShopMenuRow) -> Unit) {
        // Without a bitmap the row is saved unchanged, keeping any image_url it already has.
        if (b == null) {
            save(row, function)
        } else {
            uploadImage(b, repo.getPathFileNameImage(businessId, branchId, row))  { ref ->
                ref?.downloadUrl?.addOnSuccessListener { u ->
                    row.data.image_url = u.toString()
                    repo.save(row) {
                        function(it)
                    }
                } ?: save(row, function) // no storage download url
            }
        }
    }

    fun save(row: ShopMenuRow, function: (row: ShopMenuRow) -> Unit) {
        repo.save(row) {
            function(it)
        }
    }

    private fun uploadImage(b: Bitmap, pathFileName: String, function: (ref: StorageReference?) -> Unit) {
        val storage = FirebaseStorage.getInstance().reference
        val fileRef = storage.child(pathFileName)
        val baos = ByteArrayOutputStream()
        // JPEG at quality 80 gives up some image detail for a smaller upload.
        b.compress(Bitmap.CompressFormat.JPEG, 80, baos)        // compress
        val data = baos.toByteArray()                 // get byte[] image
        val uploadTask = fileRef.putBytes(data)
        uploadTask.addOnFailureListener {
            // Handle unsuccessful uploads
            function(null)
        }.addOnSuccessListener { taskSnapshot ->
            function(taskSnapshot.storage)
        }
    }

    fun findAll(function: (menuList: ArrayList<ShopMenuRow>) -> Unit) {
        repo.findAll {
            function(it)
        }
    }

    fun findAllLessThan(points: Double, function: (menuList: ArrayList<ShopMenuRow>) -> Unit) {
        repo.findAllLessThan(points) {
            function(it)
        }
    }

    fun delete(row: ShopMenuRow, function: () -> Unit) {
        repo.delete(row) { function() }
    }

}
