/*
 * Wraps a branch repository with callback-style operations on branch records: finding or creating
 * a business's first branch, reading and advancing its running customer number, and saving a
 * branch, optionally after uploading a JPEG logo to Firebase Storage. Results arrive only through
 * caller-supplied callbacks, so callers must continue their work inside them.
 */
package com.dradalio.posmojo.firebase

import android.graphics.Bitmap
import android.util.Log

import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.dradalio.base.toYearMonthDayInt
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.firebase.pojo.Branch
import com.dradalio.posmojo.firebase.pojo.BranchRow
import com.dradalio.posmojo.firebase.pojo.UserRow
import com.dradalio.posmojo.statics.QrPayType

import java.io.ByteArrayOutputStream

class BranchService {

    private val TAG = "BranchService"

    var repo: BranchRepository =
            BranchRepository()

    /**
     * If the business has no branch, one is added with a fixed name, 1 and today's date as an
     * integer; the user becomes its admin and their default branch, and the callback gets isFirst
     * true. Otherwise the first branch found is passed with false.
     */
    fun getOrCreate(userRow: UserRow, businessId: String, function: (BranchRow, isFirst: Boolean) -> Unit) {
        repo.findByBusiness(businessId) {
            if (it.isEmpty()) {
                repo.add(Branch("ร้านสาขาย่อย", businessId, 1, DateTimeUtils.getAbsoluteToDayDate().toYearMonthDayInt())) {
                    // The admin-add callback is empty, so the outer callback does not wait for
                    // that write.
                    BranchUserRepository(it.id!!).addAdminUser(userRow) {}
                    UserService().setBranchDefault(userRow, it)
                    function(it, true)
                }
            } else {
                function(it.first(), false)
            }
        }
    }

    fun getById(branchId: String, function: (BranchRow) -> Unit) {
        repo.getById(branchId) {
            function(it)
        }
    }

    /**
     * Only reads the stored next value; plusNextCustomerNumber must be called separately to
     * advance it.
     */
    fun getNextCustomerNumber(branchId: String, function: (Int) -> Unit) {
        repo.getById(branchId) {
            function(it.data.running_customer_number_next)
        }
    }

    fun plusNextCustomerNumber(branchId: String, function: () -> Unit) {
        repo.plusNextCustomerNumber(branchId, function)
    }

    fun updateDefaultQrPayType(branchId: String, qrPayType: QrPayType) {
        repo.updateDefaultQrPayType(branchId, qrPayType) {
        }
    }

    /**
     * With a bitmap, bill_logo_url is set only after the upload succeeds and its download URL
     * resolves; a failed upload still saves the row, leaving the logo URL unchanged.
     */
    fun save(row: BranchRow, b: Bitmap?, pathFileName: String, function: (BranchRow) -> Unit) {
        if (b != null) {
            uploadImage(b, pathFileName) {
                if (it?.downloadUrl != null) {
                    it?.downloadUrl?.addOnSuccessListener {
                        row.data.bill_logo_url = it.toString()
                        repo.save(row) {
                            Log.d(TAG, "save image NO OK" + it.data.toString())
                            function(it)
                        }
                    }
                } else {
                    Log.d(TAG, "save image NO OK")
                    repo.save(row) {
                        function(it)
                    }
                }
            }
        } else {
            repo.save(row) {
                function(it)
            }
        }
    }

    private fun uploadImage(b: Bitmap, pathFileName: String, function: (StorageReference?) -> Unit) {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        val description = storageRef.child(pathFileName)

        val baos = ByteArrayOutputStream()
        // The bitmap is encoded in memory as JPEG at quality 80 and uploaded to pathFileName under
        // the storage root.
        b.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        description.putBytes(baos.toByteArray()).addOnFailureListener {
            function(null)
        }.addOnSuccessListener {
            function(it.storage)
        }
    }

    fun addOfficerUser(branchId: String?, userId: String?, function: (BranchRow) -> Unit) {
        // A null or blank id makes this return without ever calling the callback.
        if (!branchId.isNullOrBlank() && !userId.isNullOrBlank()) {
            BranchUserRepository(branchId).addOfficerUser(userId) {
                repo.getById(branchId) {
                    function(it)
                }
            }
        }
    }
}
