/*
 * Saves and reads expense rows for one business and branch through an ExpenseRepository built from
 * those two ids. The save variants that take bitmaps first give the row an id if it has none,
 * upload the images as JPEG to Firebase Storage and write the resulting download URLs into
 * row.data.image_urls before calling repo.save. Every other save or read passes straight through
 * to the repository. The per-type lookups load one month of rows and keep those with an item of
 * the requested expense type. All results arrive through callbacks, not return values.
 */
package com.dradalio.posmojo.firebase

import android.graphics.Bitmap
import com.google.firebase.storage.FirebaseStorage
import com.dradalio.base.toYearMonthInt
import com.dradalio.posmojo.firebase.pojo.Expense
import com.dradalio.posmojo.firebase.pojo.ExpenseRow
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.io.ByteArrayOutputStream
import java.util.Date

class ExpenseService(val businessId: String, val branchId: String) {

    var repo = ExpenseRepository(businessId, branchId)

    fun save1(row: ExpenseRow, itemsForUpdate: ArrayList<Expense.ExpenseItem>, b: Bitmap?, function: (ExpenseRow) -> Unit) {
        if (b != null) {
            // The id is set before the storage path is asked for, so the path lookup and the later
            // repo.save both see the same id.
            if(row.id == null) row.id = repo.newDocumentId()
            uploadImage(b, repo.getPathFileNameImage(row)) { uri ->

                if (uri != null) {
                    // When the upload or URL lookup fails, uri is null and image_urls is left as
                    // it was, but the row is still saved.
                    row.data.image_urls = arrayListOf(uri)
                }
                repo.save(row, itemsForUpdate, function)
            }
        } else
            repo.save(row, itemsForUpdate, function)
    }

    /**
     * Compresses the bitmap to JPEG at quality 80 and uploads the bytes, then requests the
     * download URL; the callback receives that URL, or null if either the upload or the URL
     * request fails.
     */
    private fun uploadImage(b: Bitmap, pathFileName: String, function: (String?) -> Unit) {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference

        val imageRef = storageRef.child(pathFileName)

        val baos = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val data = baos.toByteArray()

        val uploadTask = imageRef.putBytes(data)
        uploadTask.addOnFailureListener { function(null) }.addOnSuccessListener { taskSnapshot ->
            taskSnapshot.storage.downloadUrl.addOnSuccessListener { uri ->
                function.invoke(uri.toString())
            }.addOnFailureListener { function(null) }
        }
    }

    /**
     * Upload many images and return list of String (String == url in firebase)
     */
    fun save(row: ExpenseRow, itemsForUpdate: ArrayList<Expense.ExpenseItem>, bImages: ArrayList<Bitmap>, function: (ExpenseRow) -> Unit) {
        // The id must exist before the image path is derived from the row.
        if(row.id == null) row.id = repo.newDocumentId()
        // The list replaces any URLs already on the row; when an upload fails it is empty, and
        // that empty list is what gets saved.
        uploadImages(bImages, repo.getPathFileNameImage(row)) { ll ->
            row.data.image_urls = ll
            repo.save(row, itemsForUpdate, function)
        }
    }

    /**
     * Each bitmap gets its own path with a 1-based suffix, so path "p" with three bitmaps gives
     * "p_1", "p_2" and "p_3". Merge runs all uploads at once, so URLs are collected in the order
     * the uploads finish rather than the input order.
     */
    private fun uploadImages(bImages: ArrayList<Bitmap>, pathFileName: String, function: (ArrayList<String>) -> Unit) {
        var observableList = ArrayList<Observable<String>>()
        var disposableList = ArrayList<Disposable>()
        var i = 1
        bImages.forEach { image ->
            observableList.add(getUploadImageObservable(image, "" + pathFileName + "_" + i++))
        }
        var result = ArrayList<String>()
        disposableList.add(
                Observable.merge(observableList)
                        .subscribe({
                            result.add(it)
                        },
                        {
                            // The first failing upload ends the merged stream, and the caller
                            // receives an empty list instead of the partial results.
                            function(ArrayList())
                        },
                        {
                            // Runs only after every upload has completed; with no bitmaps, merge
                            // completes at once and the list is empty.
                            function(result)
                        }
                        ))
    }

    private fun getUploadImageObservable(b: Bitmap, pathFileName: String): Observable<String> {

        // The upload runs only when this observable is subscribed. Each run emits exactly one URL
        // and then completes, or it signals an error.
        val observableFromEmitter = Observable.create<String> { emitter ->
            val storage = FirebaseStorage.getInstance()
            val storageRef = storage.reference
            val imageRef = storageRef.child(pathFileName)
            val baos = ByteArrayOutputStream()
            b.compress(Bitmap.CompressFormat.JPEG, 80, baos)
            val data = baos.toByteArray()
            val uploadTask = imageRef.putBytes(data)
            uploadTask.addOnFailureListener { error ->
                emitter.onError(error)
                emitter.setCancellable {  }
            }.addOnSuccessListener { taskSnapshot ->
                // complete only once the download url is known, otherwise the url is emitted too late
                taskSnapshot.storage.downloadUrl.addOnSuccessListener { uri ->
                    emitter.onNext(uri.toString())
                    emitter.setCancellable {  }
                    emitter.onComplete()
                }.addOnFailureListener { error ->
                    emitter.onError(error)
                }
            }
        }
        return observableFromEmitter
    }

    fun cancel(row: ExpenseRow, function: () -> Unit) {

    }

    fun save(br: ExpenseRow, itemsForUpdate: ArrayList<Expense.ExpenseItem>, function: (ExpenseRow) -> Unit) {
        repo.save(br, itemsForUpdate, function)
    }

    fun findAll(function: (ArrayList<ExpenseRow>) -> Unit) {
        repo.findAll {
            function.invoke(it)
        }
    }

    fun findAll(yearMonthInt: Int, function: (ArrayList<ExpenseRow>) -> Unit) {
        repo.findAll(yearMonthInt) {
            function.invoke(it)
        }
    }

    fun findAllNew(function: (ArrayList<ExpenseRow>) -> Unit) {
        repo.findAllNew(function)
    }

    fun findMyAllNew(userId: String?, function: (ArrayList<ExpenseRow>) -> Unit) {
        // A null user id returns an empty list without querying the repository.
        if (userId == null) function(ArrayList())
        else repo.findMyAllNew(userId, function)
    }

    /**
     * mua hàng
     */
    fun findAllBuyProduct(startDate: Date, endDate: Date, function: (ArrayList<ExpenseRow>) -> Unit) {
        // Only the year and month of startDate pick the rows.
        findAllHolding(Expense.ExpenseType.buy_product, startDate, function)
    }

    /**
     * mua hàng
     */
    fun findAllBuyProduct(function: (ArrayList<ExpenseRow>) -> Unit) {
        // Calls the same findAllPaid as the no-argument findAllGeneralExpense, with no filter by
        // expense type.
        repo.findAllPaid(function)
    }

    /**
     * chi phí chung
     */
    fun findAllGeneralExpense(startDate: Date, endDate: Date, function: (ArrayList<ExpenseRow>) -> Unit) {
        findAllHolding(Expense.ExpenseType.general_expenses, startDate, function)
    }

    /**
     * Loads the rows of startDate's month and keeps each row that has at least one item of the
     * given type.
     */
    private fun findAllHolding(type: Expense.ExpenseType, startDate: Date, function: (ArrayList<ExpenseRow>) -> Unit) {
        // The screen asks for one month; its rows are those holding an item of the type.
        repo.findAll(startDate.toYearMonthInt()) { rows ->
            function(rows.filterTo(ArrayList()) { r -> r.data.items.any { it.expense_type == type } })
        }
    }

    /**
     * chi phí chung
     */
    fun findAllGeneralExpense(function: (ArrayList<ExpenseRow>) -> Unit) {
        repo.findAllPaid(function)
    }


    fun delete(row: ExpenseRow, function: (Boolean, String) -> Unit) {
        repo.delete(row, function)
    }

    fun deleteAll(function: () -> Unit) {

    }

    fun findById(billId: String, function: (ExpenseRow?) -> Unit) {
        repo.findById(billId) { br ->
            function.invoke(br)
        }
    }

    fun getSumCashIncomeByUserId(openedAt: Date, closedAt: Date?, uid: String, function: (Double) -> Unit) {

    }

    fun cleanEmpty(function: () -> Unit) {
        // Calls back at once and does no other work.
        function.invoke()
    }


}
