/*
 * Connects a product repository for one business and branch with Firebase Storage, so callers can
 * read, save, check and delete products. Every operation is asynchronous, and results reach the
 * caller only through the lambda passed in. Saving with an image runs as a chain: make sure the
 * row has an ID, upload a JPEG to a path built from the row, fetch its download URL, write it into
 * the row, then persist the row. Deleting removes the image before the document.
 */
package com.dradalio.posmojo.firebase

import android.graphics.Bitmap
import android.util.Log
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.dradalio.posmojo.firebase.pojo.ProductRow
import java.io.ByteArrayOutputStream

class ProductService(val businessId: String, val branchId: String) {

    /**
     * Built from the constructor's business and branch IDs; every other method delegates its data
     * work to it.
     */
    var repo = ProductRepository(businessId, branchId)

    fun findAllByIds(ids: ArrayList<String>, function: (ArrayList<ProductRow>) -> Unit) {
        repo.findAllByIds(ids, function)
    }

    /**
     * On every branch the callback receives the row returned by the repository save, so a failed
     * upload still stores the product, just without a new image URL.
     */
    fun save(row: ProductRow, resizedImage: Bitmap?, function: (ProductRow) -> Unit) {

        if (resizedImage != null) {
            // Auto-generate ID before image upload to ensure correct path on both create and update
            if (row.id == null) {
                row.id = repo.newDocumentId()
            }
            // The upload callback gets null when the upload failed, which sends control to the
            // plain save in the else branch.
            uploadImage(resizedImage, repo.getPathFileNameImage(row)) { itStorageRef ->

                if (itStorageRef?.downloadUrl != null) {
                    // If fetching the URL fails, the failure listener falls back to the
                    // two-argument save, so the row keeps whatever image_url it already had.
                    itStorageRef.downloadUrl.addOnSuccessListener { uri ->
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
            repo.save(row) { itRow ->
                function(itRow)
            }
        }
    }

    fun save(productRow: ProductRow, function: (ProductRow) -> Unit) {
        repo.save(productRow) { row ->
            function(row)
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 80 in memory and uploads the bytes to the given
     * path in the default storage bucket. On success the callback gets the uploaded file's
     * reference, and on failure it gets null.
     */
    internal fun uploadImage(
        resizedImage: Bitmap,
        pathFileName: String, function: (StorageReference?) -> Unit
    ) {

        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference

        val product_image: StorageReference? = storageRef.child(pathFileName)

        val baos = ByteArrayOutputStream()
        resizedImage.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val data = baos.toByteArray()

        // This method returns before the upload finishes; the listeners below fire later.
        val uploadTask = product_image?.putBytes(data)
        uploadTask?.addOnFailureListener {
            // Handle unsuccessful uploads
            function(null)
        }?.addOnSuccessListener { taskSnapshot ->
            // Hand over the reference of the uploaded file
            function(taskSnapshot.storage)
        }


    }

    /**
     * The isDup flag is passed through from the repository unchanged.
     */
    fun checkDuplicateName(productRow: ProductRow, function: (isDup: Boolean) -> Unit) {
        repo.checkDuplicateName(productRow) {
            function(it)
        }
    }

    fun checkDuplicateBarcode(productRow: ProductRow, function: (isDup: Boolean) -> Unit) {
        repo.checkDuplicateBarcode(productRow) {
            function(it)
        }
    }

    fun findAll(function: (ArrayList<ProductRow>) -> Unit) {
        repo.findAll {
            function(it)
        }
    }

    fun findAllHaveStock(function: (ArrayList<ProductRow>) -> Unit) {
        repo.findAllHaveStock {
            function(it)
        }
    }

    fun findAllVisibleOnPos(function: (ArrayList<ProductRow>) -> Unit) {
        repo.findAllVisibleOnPos {
            function(it)
        }
    }

    /**
     * Lists one fixed storage folder and writes the item count, each prefix and a line per item to
     * the log. It returns nothing, and failures are only logged.
     */
    fun getImagePathSize() {

        // Create a storage reference from our app
        val storage =
            FirebaseStorage.getInstance()
        val storageRef = storage.reference
        // Create a reference under which you want to list
        val listRef = storageRef.child("Of4nhVkb3e32KqWqRwWZ/3pNTCpceFF49DM1cFa4Q")
        Log.d("getImagePathSize", "OK")

        // Log the prefixes and items found under the reference
        listRef.listAll()
            .addOnSuccessListener { listResult ->
                Log.d("getImagePathSize", listResult.items.size.toString())

                for (prefix in listResult.prefixes) {
                    Log.d("getImagePathSize list", "prefix : " + prefix.toString())
                }

                for (item in listResult.items) {
                    Log.d("getImagePathSize list", "item : " + item.metadata)
                }
            }
            .addOnFailureListener {
                Log.d("getImagePathSize", "s", it)
            }

        // Create file metadata including the content type
        val metadata = StorageMetadata.Builder()
            .setContentType("image/jpg")
            .setContentDisposition("ddd")
            .build()



    }

    /**
     * The document delete starts only inside the image-delete callback, and the caller's callback
     * runs after the document delete.
     */
    fun delete(row: ProductRow, function: () -> Unit) {

        repo.deleteImage(row) {
            repo.delete(row, function)
        }


    }

    /**
     * Clearing is left entirely to the repository for this business and branch.
     */
    fun clearAll(function: () -> Unit) {
        repo.clearAll(function)
    }


}
