/*
 * Reads and writes promotion documents in one branch's Firestore collection, and deletes the
 * matching promotion images in Firebase Storage. Results come back through callbacks; only
 * newDocumentId and getPathFileNameImage return a value directly. Most reads call back only when
 * the Firestore task succeeds, so a failed read leaves the caller's callback uncalled. The add and
 * save methods call back as soon as the write has started, passing the locally generated document
 * id. clearAll first deletes the image files and then hands off to clearAllData to remove the
 * documents.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.storage.FirebaseStorage
import com.dradalio.posmojo.firebase.pojo.Promotion
import com.dradalio.posmojo.firebase.pojo.PromotionRow
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.Calendar
import java.util.Date

class PromotionRepository(branchId: String) : BaseRepository() {

    /**
     * Every query and write in this class goes through this branch-scoped collection reference,
     * which is fixed when the repository is built.
     */
    private val collection = db.collection(FirestorePath.pathPromotion(branchId))

    /**
     * Fetches each id in parallel and calls back exactly once, when the merged stream ends.
     * Missing or unconvertible documents are left out, and rows arrive in the order reads finish,
     * not in the order of ids.
     */
    fun findAllByIds(ids: ArrayList<String>, function: (ArrayList<PromotionRow>) -> Unit) {
        val list = ArrayList<Observable<DocumentSnapshot>>()
        val disposables: MutableList<Disposable> = ArrayList()
        val rows = ArrayList<PromotionRow>()

        ids.forEach {
            list.add(getFindObservable(it))
        }

        // Observable.merge completes only after every per-id observable completes, but an error
        // from any single read ends the merge early.
        disposables.add(
        Observable.merge(list)
            .subscribe({
                if (it.exists()) {
                    val promotion = it.toObject(Promotion::class.java)
                    if (promotion != null) {
                        rows.add(PromotionRow(it.id, promotion))

                    }
                }
            }, {
                // On an error the callback gets the rows found so far.
                function(rows)
            }, {
                // The callback runs on completion too.
                function(rows)
            }))
    }

    /**
     * Wraps one Firestore get in an Observable that emits the snapshot only when the document
     * exists, so a missing id completes with no item.
     */
    private fun getFindObservable(productId: String): Observable<DocumentSnapshot> {

        return Observable.create<DocumentSnapshot> {
            collection.document(productId).get()
                .addOnSuccessListener { r ->
                    if (r.exists()) {
                        it.onNext(r)
                    }
                }.addOnFailureListener { res ->
                    it.onError(res)
                }.addOnCompleteListener { _ ->
                    it.onComplete()
                }
            // The cancel action is empty, so disposing the subscription does not stop a read that
            // is already running.
            it.setCancellable {
            }
        }
    }

    /**
     * On success the callback gets null when the document does not exist; on failure it is not
     * called.
     */
    fun findById(id:String, function: (Promotion?) -> Unit) {
        collection.document(id).get()
            .addOnSuccessListener {
                function(it.toObject(Promotion::class.java))
            }
    }

    /**
     * Calls back true when another document already uses this row's name. A row without an id
     * counts any match as a duplicate, while a saved row only ignores a match on its own document.
     */
    fun checkDuplicateName(row: PromotionRow, function: (Boolean) -> Unit) {
        collection.whereEqualTo("name", row.data.name).get()
            .addOnSuccessListener { res ->
                val exists: Boolean
                if (res.size() > 0) {
                    if (row.id != null) {
                        // A match on the row's own document is not a duplicate.
                        val found = res.find {
                            it.id == row.id
                        }
                        // For example, if row id A matches only [B], found is null, so this is a
                        // duplicate; if it matches [A], found is A, so this is not a duplicate.
                        exists = found == null
                    } else {
                        exists = true
                    }
                } else {
                    exists = false
                }
                function(exists)
            }
    }

    fun add(promotion: Promotion, function: (PromotionRow) -> Unit) {
        val doc = collection.document() // Generate a new document id.
        // The write is not awaited, so the callback below runs before the server confirms it, and
        // a failed write goes unreported.
        doc.set(promotion)
        val id = doc.id // Get the generated document id.
        function(PromotionRow(id, promotion))
    }

    /**
     * Overwrites the existing document when the row has an id, and otherwise creates a new
     * document. Either way the callback runs without waiting for the write.
     */
    fun save(row: PromotionRow, function: (PromotionRow) -> Unit) {

        // This sets created_at on the caller's row object itself, so the row passed to the
        // callback carries the stamped date.
        if (row.data.created_at == null) {
            row.data.created_at = Date()
        }

        if (row.id != null) {
            // set without merge options replaces the whole document with row.data, so fields that
            // are not in the object are dropped.
            collection.document(row.id!!).set(row.data)
            function(row)
        } else {
            val doc = collection.document() // Generate a new document id.
            doc.set(row.data)
            val id = doc.id // Get the generated document id.
            function(PromotionRow(id, row.data))
        }
    }

    /**
     * Firestore's orderBy leaves out documents that have no name field, so those promotions never
     * appear here.
     */
    fun findAll(function: (ArrayList<PromotionRow>) -> Unit) {
        collection.orderBy("name").get()
            .addOnSuccessListener { res ->
                try {
                    val rows = ArrayList<PromotionRow>()
                    for (document in res) {
                        val id = document.id
                        val data = document.toObject(Promotion::class.java)
                        rows.add(PromotionRow(id, data))
                    }

                    function(rows)
                }catch (ex: RuntimeException) {
                    //กรณีไม่มีข้อมูลอาจเกิด runtime error ให้ reture empty arraylist
                    function(ArrayList())
                }
            }
    }

    fun findAllLimit(limit:Int, function: (ArrayList<PromotionRow>) -> Unit) {
        // Firestore applies the limit after ordering, so this returns the first limit promotions
        // by name, whatever order the builder calls are in.
        collection.limit(limit.toLong()).orderBy("name").get()
            .addOnSuccessListener { res ->
                try {
                    val rows = ArrayList<PromotionRow>()
                    for (document in res) {
                        val id = document.id
                        val data = document.toObject(Promotion::class.java)
                        rows.add(PromotionRow(id, data))
                    }

                    function(rows)
                }catch (ex: RuntimeException) {
                    //กรณีไม่มีข้อมูลอาจเกิด runtime error ให้ reture empty arraylist
                    function(ArrayList())
                }
            }
    }

    fun findAllForNowOnActive(function: (ArrayList<PromotionRow>) -> Unit) {
        this.findAllForNow(true, function)
    }

    fun findAllForNowOnNoActive(function: (ArrayList<PromotionRow>) -> Unit) {
        this.findAllForNow(false, function)
    }

    /**
     * Keeps promotions whose end_at falls after this time yesterday and whose start_at is already
     * in the past. When onActive is non-null, only documents with that on_active value are kept.
     */
    private fun findAllForNow(onActive: Boolean?, function: (ArrayList<PromotionRow>) -> Unit) {

        val c = Calendar.getInstance()
        // Going back one day keeps the same time of day. At 10:00 on the 15th, an end_at of 09:00
        // on the 15th is kept, and 09:00 on the 14th is dropped.
        c.add(Calendar.DATE, -1)
        val yesterday = c.time
        //return current or future
        //หาเฉพาะวันที่สิ้นสุดมากกว่าหรือเท่ากับวันนี้(return วันปัจจุบัน และวันอานาคต)
        var query = if(onActive!=null){
            collection
                .whereEqualTo("on_active", onActive)
                .whereGreaterThan("end_at", yesterday)
        }else{
            // Both public callers pass a non-null flag, so this unfiltered branch runs only if
            // findAllForNow is called with null.
            collection.whereGreaterThan("end_at", yesterday)
        }

        query.get().addOnSuccessListener { res ->
            if (res.isEmpty) {
                //empty list
                function(ArrayList())
            } else {
                try {
                    val rows = ArrayList<PromotionRow>()
                    for (document in res) {
                        val id = document.id
                        val data = document.toObject(Promotion::class.java)
                        val row = PromotionRow(id,data)

                        // Only promotions that have already started are kept.
                        var isAdd = false
                        // A promotion with no start_at is never added, and neither is one whose
                        // start time equals or follows the current instant.
                        if(data.start_at!=null){
                            //กรณีที่มีเวลาเริ่มโปรโมชั่น
                            //ถ้าเวลาเริ่มเป็นอนาคต ไม่เอา
                            if(data.start_at!!.before(Date())){
                                isAdd = true
                            }
                        }
                        if(isAdd){
                            rows.add(row)
                        }

                    }

                    function(rows)
                }catch (ex: RuntimeException) {
                    //กรณีไม่มีข้อมูลอาจเกิด runtime error ให้ reture empty arraylist
                    function(ArrayList())
                }

            }
        }
    }

    /**
     * Saves every row as a new document with a fresh id, ignoring row.id. The batch commits
     * atomically, and the callback runs only if it succeeds.
     */
    fun add(rows: ArrayList<PromotionRow>, function: () -> Unit) {
        val batch = db.batch()

        for (row in rows) {
            val newDocRef = collection.document() // Generate a new document id.
            batch.set(newDocRef, row.data)
        }

        batch.commit().addOnSuccessListener {
            function()
        }
    }

    /**
     * ลบ promotion
     * @param row PromotionRow ข้อมุลที่ต้องการลบ
     * @param function callback method
     */
    fun delete(row: PromotionRow, function: (() -> Unit)) {
        // A row that was never saved has nothing to delete, so the callback runs at once.
        if (row.id != null) {
            collection.document(row.id!!).delete().addOnSuccessListener {
                function()
            }
        } else {
            function()
        }

    }

    /**
     * สร้าง promotion document id เตรียมไว้บันทึกรูป ก่อน add data
     * @return String documentId
     */
    fun newDocumentId(): String {
        // The id is generated locally and no document exists until something is set under it,
        // which lets an image be stored under this id before the data is added.
        val doc = collection.document()
        return doc.id // Get the generated document id.
    }

    /**
     * ลบข้อมูลทั้งหมด
     */
    fun clearAll(businessId:String, branchId:String, function: () -> Unit) {

        // Deletes every file in the branch's promotion image folder, then clears the documents.
        // Nothing happens if listing the folder fails.
        val storage = FirebaseStorage.getInstance()
        val listRef = storage.reference.child(FirebaseStorageParm.folderPromotionImage(businessId, branchId))
        listRef.listAll()
            .addOnSuccessListener { listResult ->
                if (listResult.items.size == 0) {
                    clearAllData(function)
                } else {
                    (0 until listResult.items.size).forEach { i ->
                        listResult.items[i].delete()
                            .addOnCompleteListener {
                                // The document clear is triggered by the completion of the delete
                                // at the last index, whether that delete succeeded or failed.
                                if (i == (listResult.items.size - 1)) {
                                    clearAllData(function)
                                }
                            }
                    }
                }
            }

    }

    /**
     * Deletes every document in the collection in one batch. The callback runs whether the batch
     * succeeds or fails, but not if the initial get fails.
     */
    internal fun clearAllData(function: () -> Unit) {
        collection.get()
            .addOnSuccessListener { res ->
                db.runBatch {bh ->
                    res.documents.forEach { bs ->
                        bh.delete(bs.reference)
                    }
                }.addOnSuccessListener { function()
                }.addOnFailureListener { function() }
            }
    }

    fun getPathFileNameImage(businessId:String,branchId:String,row: PromotionRow): String {
        // The image file name is the row's document id appended to the folder path; a null id
        // becomes the text "null" through string concatenation.
        return FirebaseStorageParm.pathPromotionImage(businessId,branchId) + row.id
    }

    fun deleteImage(businessId:String,branchId:String,row: PromotionRow, function: () -> Unit) {
        val storage = FirebaseStorage.getInstance()
        val file = storage.reference.child(getPathFileNameImage(businessId,branchId,row))
        file.delete().addOnSuccessListener {
            function()
        }.addOnFailureListener {
            // A failure of type StorageException, such as a file that does not exist, still calls
            // back, so callers can continue; any other failure does not.
            if(it::class.java.simpleName=="StorageException"){
                function()
            }
        }
    }

}
