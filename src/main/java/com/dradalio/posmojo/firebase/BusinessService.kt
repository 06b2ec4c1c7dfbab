/*
 * Loads and saves business records through BusinessRepository, with every result handed back
 * through a callback. getOrCreate looks a business up by its owner's id; if none is found, it
 * saves a default business and writes the new id onto the user through UserService. save can first
 * upload a bitmap to Firebase Storage and store its download URL in bill_logo_url before saving
 * the row.
 */
package com.dradalio.posmojo.firebase

import android.graphics.Bitmap
import android.util.Log
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.dradalio.posmojo.firebase.pojo.Business
import com.dradalio.posmojo.firebase.pojo.BusinessRow
import com.dradalio.posmojo.firebase.pojo.UserRow
import java.io.ByteArrayOutputStream

class BusinessService {
    val TAG = "BusinessService"
    var repo: BusinessRepository = BusinessRepository()
    internal var mUserService = UserService();

    // Returns the user's business, creating a default one and linking it to the user if none exists
    fun getOrCreate(userRow: UserRow, function: (BusinessRow) -> Unit) {
        this.repo.findByOwner(userRow.id!!){
            if(it!=null){
                function(it)
            }else{
                val b = Business("รำรวยการค้า", userRow.id!!)
                // The row is saved with a null id, so the id must come back from the repository;
                // the user link below depends on it.
                this.repo.save(BusinessRow(null, b)){ itBusinessRow2 ->
                    userRow.data.business_id=itBusinessRow2.id!!
                    // The user update is started but not awaited, so the callback can run before
                    // the user record is stored.
                    mUserService.updateUser(userRow)
                    function(itBusinessRow2)
                }
            }
        }
    }
    fun getById(businessId: String, function: (BusinessRow) -> Unit) {
        this.repo.findById(businessId, function)
    }
    fun save(row: BusinessRow, b: Bitmap?,
             pathFileName :String, function: (BusinessRow) -> Unit) {
        if (b!=null){
            // A failed upload passes null here, so the elvis branch saves the row with its logo
            // URL unchanged.
            uploadImage(b,pathFileName) { itStorageRef: StorageReference? ->
                itStorageRef?.
                    downloadUrl?.
                    addOnSuccessListener {
                        // The URL is set only after the download URL resolves, so this save waits
                        // on both the upload and the URL lookup.
                        row.data.bill_logo_url= it.toString()
                        repo.save(row) { itRow ->
                            Log.d(TAG, "save image NO OK" + itRow.data.toString())
                            function(itRow)
                        }
                    }?:run{
                    Log.d(TAG, "save image NO OK")
                    repo.save(row) { itRow ->
                        function(itRow)
                    }
                }
            }
        }
        else{ repo.save(row) {
            function(it)
        }
    }}
    private fun uploadImage(b: Bitmap, pathFileName:String, function: (StorageReference?) -> Unit)  {
        val storage = FirebaseStorage.getInstance()
        var storageRef = storage.reference
        val file = storageRef.child(pathFileName)
        val baos = ByteArrayOutputStream()
        // The bitmap is encoded as JPEG at quality 80 and held in memory as one byte array before
        // upload.
        b.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val data = baos.toByteArray()
        file.putBytes(data).addOnFailureListener { _ ->
            function(null)
        }.addOnSuccessListener { taskSnapshot ->
            function(taskSnapshot.storage)
        }
    }
}
