/*
 * Sits in front of AddressBookRepository and adds an optional photo upload to saving. The bitmap
 * is stored in Firebase Storage first, its download URL is written into the row, and then the row
 * is saved. Any upload or URL failure falls back to a plain save, so the row is still stored, just
 * without image_url. Other calls pass straight through to the repository.
 */
package com.dradalio.posmojo.firebase

import android.graphics.Bitmap
import com.google.firebase.storage.StorageReference
import com.dradalio.posmojo.firebase.pojo.AddressBookRow
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import com.google.firebase.storage.FirebaseStorage

class AddressBookService(
    val businessId: String,
    val branchId: String
) {

    var repo = AddressBookRepository(businessId, branchId)

    fun saveWithImage(
        row: AddressBookRow, image: Bitmap?,
        function: (row: AddressBookRow) -> Unit
    ) {
        if (image == null) {
            save(row, function)
            return
        }
        // The id is fixed before upload so the image file and the document share one row id;
        // repo.save then writes under that id instead of generating a new one.
        if (row.id == null) row.id = repo.newDocumentId()
        uploadImage(image, repo.getPathFileNameImage(businessId, branchId, row)) {
            if (it == null || it.downloadUrl == null) {
                save(row, function)
            } else {
                // The row is saved once the download URL arrives, or without it if that fails.
                it.downloadUrl.addOnSuccessListener {
                    row.data.image_url = it.toString()
                    repo.save(row) { function(it) }
                }.addOnFailureListener {
                    save(row, function)
                }
            }
        }
    }

    fun save(row: AddressBookRow, function: (row: AddressBookRow) -> Unit) {
        repo.save(row) { function(it) }
    }

    private fun uploadImage(
        bitmap: Bitmap,
        pathFileName: String,
        function: (ref: StorageReference?) -> Unit
    ) {

        val storage = FirebaseStorage.getInstance()
        val image_ref = storage.reference.child(pathFileName)

        val baos = ByteArrayOutputStream()
        // Encodes as JPEG at quality 80; the callback gets null on failure, or the uploaded file's
        // reference on success.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val data = baos.toByteArray()
        image_ref.putBytes(data)
            .addOnFailureListener {
                function(null)
            }
            .addOnSuccessListener {
                function(it.storage)
            }
    }

    fun findAll(function: (rows: ArrayList<AddressBookRow>) -> Unit) {
        repo.findAll(function)
    }


    fun findAllLessThan(points: Double, function: (rows: ArrayList<AddressBookRow>) -> Unit) {
        repo.findAllLessThan(points, function)
    }

    fun delete(row: AddressBookRow, function: () -> Unit) {
        repo.delete(row, function)
    }


}
