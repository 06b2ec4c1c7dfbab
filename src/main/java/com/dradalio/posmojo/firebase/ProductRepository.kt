/*
 * Stores and queries a branch's products in one Firestore collection and their images in Firebase
 * Storage, returning results through callbacks. Reads and writes mostly go straight to the
 * collection. Bulk operations fan out into RxJava observables that are merged so one callback
 * fires at the end. clearAll first removes the stored images and only then hands off to
 * clearAllData, which deletes documents in batches of commitLimit. Callbacks fire only from
 * success or completion listeners, so a failed Firestore read never reaches them.
 */
package com.dradalio.posmojo.firebase

import android.util.Log
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.storage.FirebaseStorage
import com.dradalio.posmojo.firebase.pojo.Product
import com.dradalio.posmojo.firebase.pojo.ProductRow
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class ProductRepository(val businessId: String, var branchId: String) : BaseRepository() {

    /**
     * The collection is resolved once at construction, so later assignments to branchId do not
     * change which collection this repository uses.
     */
    private val collection =
            db.collection(FirestorePath.pathProduct(branchId))

    // maximum number of deletes per batch commit
    val commitLimit = 400

    fun findById(id: String, function: ((Product?) -> Unit)) {

        collection.document(id).get().addOnSuccessListener {
            // toObject yields null when the document does not exist, so the callback receives null
            // for an unknown id.
            function((it.toObject(Product::class.java)))
        }
    }

    /**
     * Reports a duplicate only when some product has the same name and none of the matches is the
     * row itself. For example, a new row whose name matches one document gives true. An existing
     * row that matches only its own document gives false.
     */
    fun checkDuplicateName(row: ProductRow, function: ((Boolean) -> Unit)) {

        val q = collection.whereEqualTo("name", row.data.name)

        q.get().addOnSuccessListener {
            val count = it.size()
            var duplicate = false
            if (count > 0) {
                if (row.id != null) {
                    val docExist = it.find { row.id == it.id }
                    if (docExist != null) {
                        duplicate = false
                    } else {
                        duplicate = true
                    }
                } else {
                    duplicate = true
                }
            } else {
                duplicate = false
            }
            function(duplicate)
        }
    }

    fun checkDuplicateBarcode(row: ProductRow, function: ((Boolean) -> Unit)) {

        // A blank barcode is never treated as a duplicate and skips the query. A null barcode
        // throws here.
        if (row.data.barcode!!.isBlank()) {
            function(false)
            return
        }

        // The result is decided the same way as in checkDuplicateName, but matching on barcode.
        val q = collection.whereEqualTo("barcode", row.data.barcode)

        q.get().addOnSuccessListener {
            val count = it.size()
            var duplicate = false
            if (count > 0) {
                if (row.id != null) {
                    val docExist = it.find { row.id == it.id }
                    if (docExist != null) {
                        duplicate = false
                    } else {
                        duplicate = true
                    }
                } else {
                    duplicate = true
                }
            } else {
                duplicate = false
            }
            function(duplicate)
        }
    }

    fun add(product: Product, function: ((ProductRow) -> Unit)) {

        val doc = collection.document()
        // The callback runs right away and does not wait for the write. The id is generated on the
        // client by document(), so it is already known.
        doc.set(product)
        function(ProductRow(doc.id, product))
    }

    fun save(row: ProductRow, function: ((ProductRow) -> Unit)) {

        // Products with at least one ingredient keep no stock_count of their own. This also
        // removes them from findAllHaveStock, whose range filter skips null values.
        if (row.data.ingredients?.size ?: 0 > 0) {
            row.data.stock_count = null
        }

        if (row.id != null) {
            // An existing id overwrites the whole document. A row without an id gets a new
            // generated document instead.
            collection.document(row.id!!).set(row.data)
            function(row)
        } else {
            val doc = collection.document()
            doc.set(row.data)
            function(ProductRow(doc.id, row.data))
        }

    }

    fun findAll(function: ((ArrayList<ProductRow>) -> Unit)) {

        val q = collection.orderBy("name")

        q.get().addOnSuccessListener {

            Log.d(tag, "findAllWait" + it.size())
            val list = ArrayList<ProductRow>()

            it.forEach {
                val doc = it.id
                val data = it.toObject(Product::class.java)
                list.add(ProductRow(doc, data))
            }

            function(list)
        }
    }

    fun findAllHaveStock(function: ((ArrayList<ProductRow>) -> Unit)) {

        // Firestore requires a range filter to be ordered by the same field, so the query sorts by
        // stock_count. The results are then re-sorted by name on the client.
        val q = collection.whereGreaterThan("stock_count", -99999)
                .orderBy("stock_count")

        q.get().addOnSuccessListener {

            Log.d(tag, "findAllWait" + it.size())
            val list = ArrayList<ProductRow>()

            it.forEach {
                val doc = it.id
                val data = it.toObject(Product::class.java)
                list.add(ProductRow(doc, data))
            }

            // sort ascending by name
            if (list.size > 1) {
                list.sortBy { it.data.name }
            }
            function(list)
        }
    }

    fun findAllVisibleOnPos(function: ((ArrayList<ProductRow>) -> Unit)) {

        val q = collection.whereEqualTo("show_on_pos", true)
                .orderBy("name")

        q.get().addOnSuccessListener {

            Log.d(tag, "findAllWait" + it.size())
            val list = ArrayList<ProductRow>()

            it.forEach {
                val doc = it.id
                val data = it.toObject(Product::class.java)
                list.add(ProductRow(doc, data))
            }

            function(list)
        }
    }

    /**
     * All rows go into one batch and always get new generated ids, even rows that already have
     * one. The callback fires only if the commit succeeds.
     */
    fun add(rows: ArrayList<ProductRow>, function: (() -> Unit)) {

        val batch = db.batch()

        // set batch
        rows.forEach {
            batch.set(collection.document(),
                    it.data)
        }

        batch
                .commit()
                .addOnSuccessListener { function() }
    }

    fun delete(row: ProductRow, function: (() -> Unit)) {

        // A row that was never saved has nothing to delete, so the callback runs at once.
        if (row.id != null) {
            collection.document((row.id) as String)
                    .delete()
                    .addOnSuccessListener {
                        function()
                    }
        } else {
            function()
        }
    }

    /**
     * Generates an id on the client without writing any document.
     */
    fun newDocumentId(): String {
        val doc = collection.document()
        return doc.id
    }

    fun clearAll(function: (() -> Unit)) {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        val imagesRef = storageRef.child(
                FirebaseStorageParm
                        .folderProductImage(businessId, branchId))


        // Find all the images
        imagesRef.listAll()
                .addOnSuccessListener { listResult ->

                    // No images to delete
                    if (listResult.items.size == 0) {
                        clearAllData(function)
                    } else {
                        // Delete the images
                        for (i in 0 until listResult.items.size) {
                            val imageRef = listResult.items.get(i)
                            // Deletes are issued in parallel. clearAllData is started from the
                            // completion of the item with the highest index, whether that delete
                            // succeeded or failed.
                            imageRef.delete()
                                    .addOnCompleteListener {
                                        if (i == listResult.items.size - 1) {
                                            clearAllData(function)
                                        }
                                    }
                        }
                    }

                }
    }

    /**
     * Splits the snapshot into chunks of commitLimit and runs one batch per chunk.
     */
    internal fun clearAllData(function: (() -> Unit)) {

        // Clear all data in collection
        collection.get().addOnSuccessListener {

            val deleteSplitList = ArrayList<ArrayList<DocumentSnapshot>>()

            // set the first array delete list
            deleteSplitList.add(ArrayList<DocumentSnapshot>())

            // split collection snapshot to many delete split list
            // split into many array list that each array list limit element to 400 items
            it.documents.forEachIndexed { index, document ->

                if (index % commitLimit == 0 && index != 0) {
                    // A new chunk starts at every multiple of commitLimit after zero. For example,
                    // 950 documents give chunks of 400, 400 and 150.
                    deleteSplitList.add(ArrayList<DocumentSnapshot>())
                }

                // An empty collection leaves one empty chunk, so one empty batch is still
                // committed.
                deleteSplitList.last().add(document)
            }

            val batchActionList = ArrayList<Observable<Boolean>>()

            deleteSplitList.forEach {

                batchActionList.add(
                        batchDeleteObservable(it)
                )

            }

            val disposableList = ArrayList<Disposable>()

            // The callback runs once, either when every batch has completed or at the first batch
            // error. Emitted values are ignored.
            disposableList
                    .add(Observable.merge(batchActionList)
                            .subscribe(
                                    {}, { function() }
                            ) {
                                function()
                            })


        }

    }

    internal fun batchDeleteObservable(deleteSet: ArrayList<DocumentSnapshot>)
            : Observable<Boolean> {

        // Batch for all data have been read
        return Observable.create { obs ->

            db.runBatch { batch ->
                // delete all snapshot in split delete list
                deleteSet.forEach {
                    // Each chunk holds at most commitLimit deletes, so every batch stays within
                    // that size.
                    batch.delete(it.reference)
                }
            }
                    .addOnSuccessListener {
                        // On failure the emitter has already received onError, so the onComplete
                        // that follows has no effect.
                        obs.onNext(true)
                    }
                    .addOnFailureListener { exception ->
                        obs.onError(exception)
                    }
                    .addOnCompleteListener {
                        // batch complete onComplete
                        obs.onComplete()
                    }
        }

    }

    /**
     * The image file name is the product id appended to the branch's image path. A null id
     * therefore gives a path ending in "null".
     */
    fun getPathFileNameImage(row: ProductRow): String {
        return FirebaseStorageParm
                .pathProductImage(businessId, branchId) + row.id
    }

    fun deleteImage(row: ProductRow, function: (() -> Unit)) {
        // Create a storage reference from our app
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        val imageRef = storageRef
                .child(getPathFileNameImage(row))

        // Delete the file
        imageRef
                .delete()
                .addOnSuccessListener {
                    function()
                }.addOnFailureListener {

                    // On failure the callback runs only when the exception's simple class name is
                    // StorageException. Any other failure leaves the callback uncalled.
                    if (it.javaClass.simpleName == "StorageException")
                        function()
                }
    }

    /**
     * Issues one document read per id in parallel and collects the results in arrival order, not
     * in the order of ids. Missing documents are skipped. An empty ids list completes at once with
     * an empty list.
     */
    fun findAllByIds(ids: ArrayList<String>, function: ((ArrayList<ProductRow>) -> Unit)) {

        val triggerList = ArrayList<Observable<DocumentSnapshot>>()
        val disposableList = ArrayList<Disposable>()

        val productSplitList = ArrayList<ProductRow>()

        ids.forEach { productId ->
            triggerList.add(getFindObservable(productId))
        }

        disposableList
                .add(Observable.merge(triggerList)
                        .subscribe({ snapshot ->

                            if (snapshot.exists()) {
                                val product = snapshot.toObject(Product::class.java)
                                if (product != null)
                                    productSplitList.add(ProductRow(snapshot.id, product!!))
                            }


                        }, { function(productSplitList) }) {
                    function(productSplitList)
                })
    }

    private fun getFindObservable(productId: String): Observable<DocumentSnapshot> {
        return Observable.create<DocumentSnapshot> { obs ->

            // Fetch the product document
            collection
                    .document(productId)
                    .get()
                    .addOnSuccessListener { snapshot ->

                        if (snapshot.exists()) {
                            // A missing document emits nothing and only completes, so findAllByIds
                            // drops that id silently.
                            obs.onNext(snapshot)
                        }
                    }.addOnFailureListener {
                        obs.onError(it)
                    }.addOnCompleteListener {
                        obs.onComplete()
                    }

            // Cancelling does not abort the Firestore read that is already in flight.
            obs.setCancellable { }
        }
    }
}
