/*
 * Reads and writes bill item documents in one branch's Firestore collection, and lowers product
 * stock counts when items are paid. Every method is asynchronous and reports through a callback,
 * which most reads call only on a successful query. Reads turn each snapshot into a BillItemRow
 * through rowSnapshotToObject, which falls back to the legacy item format. Methods that replace a
 * bill's items end in updateBillRow, which rebuilds each section's item id list and passes the
 * bill to UpdateBillRowSuccessListener. Checkout collects item writes and stock decrements, then
 * commits them in a single batch through runBatchForCheckOut.
 */
package com.dradalio.posmojo.firebase

import android.util.Log
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.WriteBatch
import com.dradalio.posmojo.BuildConfig
import com.dradalio.posmojo.firebase.pojo.BillData
import com.dradalio.posmojo.firebase.pojo.BillItem
import com.dradalio.posmojo.firebase.pojo.BillItemLegacy
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.BillRow
import com.dradalio.posmojo.firebase.pojo.BillSection
import com.dradalio.posmojo.firebase.pojo.Product
import com.dradalio.posmojo.firebase.pojo.ProductRow
import com.dradalio.posmojo.statics.BillItemState
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.Date

class BillItemRepository(val businessId: String, val branchId: String) :
    BaseRepository() {
    /**
     * Holds the bill item documents of this branch; every query and write for items goes through
     * it.
     */
    val collection: CollectionReference =
        db.collection(FirestorePath.pathBillItem(branchId))
    /**
     * Product documents of the same branch, used only as targets of stock_count decrements during
     * checkout.
     */
    val productCollection: CollectionReference =
        db.collection(FirestorePath.pathProduct(branchId))
    /**
     * Chunk size for findAllByBillIds: each whereIn query gets at most this many bill ids.
     */
    val whereInLimit = 10

    fun findById(billItemId: String, function: (BillItem?) -> Unit) {
        // A missing document converts to null, so the callback gets null; if the read fails, the
        // callback is never called.
        collection.document(billItemId).get()
            .addOnSuccessListener { snapshot ->
                snapshot?.let {
                    val billItemObject = it.toObject(BillItem::class.java)
                    function(billItemObject)
                }
            }
    }

    fun saveItemsAndUpdateBill(
        billRow: BillRow,
        billItemRows: ArrayList<BillItemRow>,
        function: (ArrayList<BillItemRow>) -> Unit
    ) {

        // Needs a non-null bill id; the !! throws before any query runs.
        val billId: String = billRow.id!!
        // Every existing item of the bill is deleted, not just those absent from billItemRows, so
        // the new list fully replaces the old one.
        this.findAllByBillId(billId) { oldBillItemRows: ArrayList<BillItemRow> ->
            // clear old items
            val batch = db.batch()
            for (oldBillItemRow: BillItemRow in oldBillItemRows) {
                val oldRowId = oldBillItemRow.id ?: continue
                batch.delete(collection.document(oldRowId))
            }
            // continueWith runs when the commit finishes, whether it succeeded or failed, so the
            // new items are saved in both cases.
            batch.commit().continueWith { task ->
                // save the new items, then refresh the bill
                val savedBillItemRows: ArrayList<BillItemRow> = ArrayList()
                for (billItemRow: BillItemRow in billItemRows) {
                    // save calls its callback right after issuing the write, so savedBillItemRows
                    // is complete before updateBillRow starts.
                    save(billItemRow) { savedRow -> savedBillItemRows.add(savedRow) }
                }
                updateBillRow(billRow) { function(savedBillItemRows) }
            }
        }
    }

    /**
     * Writes one item and returns it with its document id; the callback fires as soon as the write
     * is issued, without waiting for it to finish.
     */
    fun save(billItemRow: BillItemRow, function: (BillItemRow) -> Unit) {

        val rowId: String? = billItemRow.id
        // bill item exist, or not
        if (rowId != null) {
            // A row that already has an id overwrites that document in full.
            val documentReference = collection.document(rowId)
            documentReference.set(billItemRow.data)
            function(billItemRow)
            return
        }

        // Firebase generate rowId, and add it into rowObject
        val documentReference = collection.document()
        documentReference.set(billItemRow.data)
        // document() creates the id on the client, so it can be read at once and put into the
        // returned row.
        val rowId2 = documentReference.id
        function(BillItemRow(rowId2, billItemRow.data))
    }

    /**
     * Writes all rows in one batch; rows without an id are skipped, and the callback runs when the
     * batch finishes, whether it succeeded or failed.
     */
    fun save(
        billItemRows: ArrayList<BillItemRow>,
        function: () -> Unit
    ) {

        db.runBatch { writeBatch: WriteBatch ->
            for (row: BillItemRow in billItemRows) {
                val rowId: String? = row.id
                if (rowId != null) {
                    writeBatch.set(collection.document(rowId), row.data)
                }
            }
        }
            .addOnCompleteListener {
                function()
            }
    }

    fun findAll(
        function: (ArrayList<BillItemRow>) -> Unit
    ) {
        // Lists every item of the branch, ordered by name, using only the current BillItem format.
        collection.orderBy("name", Query.Direction.ASCENDING).get()
            .addOnSuccessListener { snapshot: QuerySnapshot? ->
                var billItemRows: ArrayList<BillItemRow> = ArrayList()
                // A document whose conversion fails or gives null makes the !! throw; the error is
                // logged and that document is skipped.
                for (document in snapshot!!.documents) {
                    try {

                        billItemRows.add(
                            BillItemRow(
                                document.id,
                                document.toObject(BillItem::class.java)!!
                            )
                        )
                    } catch (exc: Exception) {
                        Log.e("ERROR", "findAll: ${exc.message}"); continue
                    }
                }
                function(billItemRows)
            }
    }

    fun findAllByBillId(
        billId: String,
        function: (ArrayList<BillItemRow>) -> Unit
    ) {
        // Returns the bill's items, oldest first by created_at; rows that fail to convert are left
        // out.
        collection.whereEqualTo("bill_id", billId)
            .orderBy("created_at", Query.Direction.ASCENDING).get()
            .addOnSuccessListener { snapshot: QuerySnapshot? ->
                var billItemRows: ArrayList<BillItemRow> = ArrayList()
                for (row: DocumentSnapshot in snapshot!!.documents) {
                    try {

                        val rowSnapshot = row
                        val billItemRow: BillItemRow? = rowSnapshotToObject(rowSnapshot)
                        // test null to continue jump error rowSnapshot
                        if (null == billItemRow) continue
                        billItemRows.add(billItemRow)
                    } catch (exc: Exception) {
                        Log.e("ERROR", "findAllByBillId: ${exc.message}"); continue
                    }
                }
                function(billItemRows)
            }
    }


    /**
     * Splits billIds into chunks of whereInLimit, runs one whereIn query per chunk
     * and merges the results into one list.
     */
    fun findAllByBillIds(
        billIds: ArrayList<String>,
        function: (ArrayList<BillItemRow>) -> Unit
    ) {

        // disposableArray only keeps the merged subscription.
        var observables: ArrayList<Observable<ArrayList<BillItemRow>>> = arrayListOf()
        var disposableArray: ArrayList<Disposable> = arrayListOf()
        var splitBillIds: ArrayList<ArrayList<String>> = arrayListOf(arrayListOf())
        // Worked example: 23 ids give chunks of 10, 10 and 3, because indexes 10 and 20 each start
        // a new chunk.
        for ((index, id) in billIds.withIndex()) {
            if (index % whereInLimit == 0 && index != 0) {
                splitBillIds.add(arrayListOf())
            }
            // split bill array into splitBillIds
            splitBillIds.last().add(id)
        }
        // make list observables
        for (splitBillId: ArrayList<String> in splitBillIds) {
            observables.add(
                findAllByBillIdsObservable(splitBillId)
            )
        }
        // Each chunk's query adds its own list here; lists arrive in completion order, so the
        // result is not sorted across chunks.
        var resultBillItemRows: ArrayList<BillItemRow> = arrayListOf()
        // merge completes only after every chunk query completes; if any chunk fails, the callback
        // gets an empty list once and earlier results are dropped.
        disposableArray.add(
            Observable.merge(observables).subscribe(
                // run loop onSuccess,
                { snapshotList: ArrayList<BillItemRow> -> resultBillItemRows.addAll(snapshotList) },
                // runFunc onError,
                { error: Throwable -> function(arrayListOf()) },
                // run final onComplete
                { function(resultBillItemRows) })
        )
    }

    /**
     * Wraps one whereIn query in an Observable that emits one list of converted rows and then
     * completes, or fails with the query's error.
     */
    private fun findAllByBillIdsObservable(
        billIds: ArrayList<String>
    ): Observable<ArrayList<BillItemRow>> {
        val observable = Observable.create<ArrayList<BillItemRow>> { emitter ->

            collection.whereIn("bill_id", billIds)
                .orderBy("created_at", Query.Direction.ASCENDING).get()
                .addOnSuccessListener { snapshot: QuerySnapshot? ->
                    var billItemRows: ArrayList<BillItemRow> = ArrayList()
                    // Conversion failures are logged and the row is skipped, so a single bad
                    // document does not fail the whole chunk.
                    for (row: DocumentSnapshot in snapshot!!.documents) {
                        try {

                            val billItemRow: BillItemRow? = rowSnapshotToObject(row)
                            // test null to continue jump error rowSnapshot
                            if (null == billItemRow) continue
                            billItemRows.add(billItemRow)
                        } catch (exc: Exception) {
                            Log.e("ERROR", "findAllByBillId: ${exc.message}")
                            continue
                        }
                    }
                    emitter.onNext(billItemRows)
                }
                .addOnCompleteListener {
                    // The complete listener runs after the task finishes, and completes the
                    // emitter only when the task succeeded.
                    if (it.isSuccessful) emitter.onComplete()
                }
                .addOnFailureListener { error ->
                    emitter.onError(error)
                }
        }
        return observable
    }

    /**
     * Deletes all items of the bill in one batch, then reports the bill as a new BillRow with the
     * same id and default BillData; that row is only passed back, never written.
     */
    fun clearByBillId(
        billId: String,
        function: (BillRow) -> Unit
    ) {
        // The batch is created before the query and filled inside its callback, so it must not be
        // committed anywhere else.
        val batch = db.batch()
        this.findAllByBillId(billId) { billItemRows: ArrayList<BillItemRow> ->
            // firebase batch delete(remove all item)
            for (billItemRow: BillItemRow in billItemRows) {
                val rowId = billItemRow.id ?: continue
                batch.delete(collection.document(rowId))
            }
            // continueWith calls back whether the delete batch succeeded or failed.
            batch.commit().continueWith {
                // the bill is left without items
                function(BillRow(billId, BillData()))
            }
        }
    }

    /**
     * The row must have an id. A missing bill_id becomes an empty string, so the reload that
     * follows the delete matches no items.
     */
    fun delete(
        billItemRow: BillItemRow,
        function: (ArrayList<BillItemRow>) -> Unit
    ) {
        val billId = billItemRow.data.bill_id ?: ""
        val rowId = billItemRow.id!!
        collection.document(rowId).delete().addOnSuccessListener {
            findAllByBillId(billId, function)
        }
    }

    /**
     * Overwrites the whole item document and then returns the reloaded item list of its bill, with
     * the same id and bill_id rules as delete.
     */
    fun update(
        billItemRow: BillItemRow,
        function: (ArrayList<BillItemRow>) -> Unit
    ) {
        val billId = billItemRow.data.bill_id ?: ""
        val rowId = billItemRow.id!!
        collection.document(rowId).set(billItemRow.data).addOnSuccessListener {
            findAllByBillId(billId, function)
        }
    }

    /**
     * Each delete is issued separately and not awaited, so the callback may run before the
     * documents are gone.
     */
    fun deleteByBillId(
        billId: String,
        function: () -> Unit
    ) {
        db.collection(FirestorePath.pathBillItem(branchId)).whereEqualTo("bill_id", billId)
            .get().addOnSuccessListener { snapshot: QuerySnapshot? ->
                for (row in snapshot!!.documents) {
                    row.reference.delete()
                }
                function()
            }
    }

    /**
     * The deletes are issued without being awaited, then the bill is rebuilt through
     * updateBillRow.
     */
    fun deleteByBillIdAndUpdateBill(
        billRow: BillRow,
        function: () -> Unit
    ) {
        db.collection(FirestorePath.pathBillItem(branchId)).whereEqualTo("bill_id", billRow.id)
            .get().addOnSuccessListener { snapshot: QuerySnapshot? ->
                for (row in snapshot!!.documents) {
                    row.reference.delete()
                }
                // refresh the bill after its items are removed
                updateBillRow(billRow) { function() }
            }
    }

    /**
     * Marks each row paid with checkout_at and overwrites its document. Rows with a product_id and
     * a last_stock_count decrement that product by qty, with a default of 1.0. When
     * needCutIngredients is set, any other product row decrements the product of each of its
     * ingredients. The caller's BillItem objects are changed in place.
     */
    fun checkOutByBillId(
        billItemRows: ArrayList<BillItemRow>,
        checkout_at: Date,
        needCutIngredients: Boolean,
        function: () -> Unit
    ) {
        val billItemRowsForUpdate = arrayListOf<Pair<DocumentReference, BillItem>>()
        val rowsForCutStock = arrayListOf<Pair<DocumentReference, Double>>()
        val productIdsForCutIngredient = arrayListOf<String>()
        val ingredientsForCutStock = arrayListOf<Pair<Product.Ingredient, Double>>()
        billItemRows.forEach { row ->
            row.data.item_state = BillItemState.paid
            row.data.checkout_at = checkout_at
            // The row must have an id; the !! throws before any write is made.
            billItemRowsForUpdate.add(Pair<DocumentReference, BillItem>(getDocRefById(row.id!!), row.data))
            // Rows without a product_id are only marked paid.
            if (row.data.product_id == null) return@forEach
            // row was product : it have product_id available ...
            if (row.data.last_stock_count != null) {
                // it have last_stock_count - it tracking stock
                rowsForCutStock.add(
                    Pair<DocumentReference, Double>(
                        productCollection.document(row.data.product_id!!),
                        row.data.qty ?: 1.0
                    )
                )
                // A product that tracks its own stock is not also broken down into ingredients.
                return@forEach
            }
            if (!needCutIngredients) return@forEach
            // check items that should be deducet from stock
            row.data.product_ingredients?.forEach { ingredient ->
                // attach for stock deduction
                ingredientsForCutStock.add(
                    Pair<Product.Ingredient, Double>(
                        ingredient, row.data.qty ?: 0.0
                    )
                )
                // An ingredient without a product_id makes the !! throw and stops the checkout
                // before any write.
                productIdsForCutIngredient.add(ingredient.product_id!!)
            }
        }
        if (!needCutIngredients) {
            runBatchForCheckOut(billItemRowsForUpdate, rowsForCutStock, function)
            return
        }
        // Removes duplicate ids so that each ingredient product is fetched only once, even when
        // several rows share it.
        val productIdsForCutIngredientHasCash = ArrayList<String>(productIdsForCutIngredient.distinct())
        val productService = ProductService(businessId, branchId)
        // Checkout stops here until the ingredient products are loaded; the batch is committed
        // only inside this callback.
        productService.findAllByIds(productIdsForCutIngredientHasCash) { productRowsIngredient: ArrayList<ProductRow> ->
            ingredientsForCutStock.forEach { keyStockAndQty: Pair<Product.Ingredient, Double> ->
                // find ingredient-product in $productRowsIngredient
                val product = productRowsIngredient.firstOrNull { productRow: ProductRow ->
                    productRow.id == keyStockAndQty.first.product_id
                }
                // Ingredients whose product was not found, or has no stock_count, are not
                // deducted.
                val stock = product?.data?.stock_count ?: return@forEach
                // Worked example: an ingredient qty of 0.5 on a row with qty 3 lowers that
                // product's stock_count by 0.5 × 3 = 1.5.
                rowsForCutStock.add(
                    Pair<DocumentReference, Double>(
                        productCollection.document(keyStockAndQty.first.product_id!!),
                        (keyStockAndQty.first.qty ?: 0.0) * keyStockAndQty.second
                    )
                )
            }
            runBatchForCheckOut(billItemRowsForUpdate, rowsForCutStock, function)
        }
    }

    /**
     * Firestore batches are atomic, so item writes and stock decrements all apply or none do; the
     * callback runs on completion, whether the batch succeeded or failed.
     */
    private fun runBatchForCheckOut(
        billItemRowsForUpdate: ArrayList<Pair<DocumentReference, BillItem>>,
        rowsForCutStock: ArrayList<Pair<DocumentReference, Double>>,
        function: () -> Unit
    ) {
        // write the paid items and deduct stock in one batch
        db.runBatch { writeBatch: WriteBatch ->
            for (itemForUpdate: Pair<DocumentReference, BillItem> in billItemRowsForUpdate) {
                writeBatch.set(itemForUpdate.first, itemForUpdate.second)
            }
            for (stockForCut: Pair<DocumentReference, Double> in rowsForCutStock) {
                // increment with a negative value subtracts on the server, so other checkouts
                // running at the same time do not overwrite each other's decrements; update fails
                // the batch if the product document is missing.
                writeBatch.update(stockForCut.first, "stock_count", FieldValue.increment(-stockForCut.second))
            }
        }
            .addOnCompleteListener {
                function()
            }
    }

    private fun getDocRefById(rowId: String): DocumentReference {
        return collection.document(rowId)
    }

    /**
     * Cancels every item of the bill and stamps section_paper_kitchen_at with the device's current
     * time; the updates are not awaited before the callback.
     */
    fun cancelByBillId(
        billId: String,
        function: () -> Unit
    ) {
        collection.whereEqualTo("bill_id", billId).get()
            .addOnSuccessListener {
                for (doc in it!!.documents) {
                    if (doc != null) {
                        doc.reference.update(
                            "item_state", BillItemState.cancel,
                            "section_paper_kitchen_at", Date()
                        )
                    }
                }
                function()
            }
    }

    /**
     * Returns null only when the first conversion throws a checked exception.
     */
    internal fun rowSnapshotToObject(
        rowSnapshot: DocumentSnapshot
    ): BillItemRow? {
        var billItemRow: BillItemRow? = null
        // convert to object, falling back to the legacy format
        try {

            billItemRow = BillItemRow(
                rowSnapshot.id,
                rowSnapshot.toObject(BillItem::class.java)!!
            )
        } catch (e1: RuntimeException) {

            // An exception thrown here is not caught by the later catch clause and reaches the
            // caller; every caller wraps this call in try/catch and skips the row.
            billItemRow = BillItemRow(
                rowSnapshot.id,
                rowSnapshot.toObject(BillItemLegacy::class.java)!!
                    .toBillItem()
            )
        } catch (e: Exception) {
        }

        return billItemRow
    }

    /**
     * Reads the bill's items and, for each row, records its product_id and qty; rows missing
     * either make the !! throw and are skipped.
     */
    fun checkOutByBillIdBK(
        billId: String,
        function: () -> Unit
    ) {
        val productIds = arrayListOf<String>()
        val deductQty = arrayListOf<Double>()
        collection.whereEqualTo("bill_id", billId).get()
            .addOnSuccessListener {
                for (row in it!!.documents) {
                    try {

                        val billItemRow: BillItemRow? = rowSnapshotToObject(row)
                        // test null to continue jump error rowSnapshot
                        if (null == billItemRow) continue
                        productIds.add(billItemRow.data.product_id!!)
                        deductQty.add(billItemRow.data.qty!!)
                    } catch (exc: Exception) {
                        // Conversion errors are logged only in debug builds.
                        if (BuildConfig.DEBUG) {
                            Log.d("FireError", exc.message ?: "Exception checkOutByBillId")
                        }
                    }
                }
                function()
            }
    }

    /**
     * Passes on the raw snapshot of the whole collection; nothing is called on failure.
     */
    fun get(function: (QuerySnapshot) -> Unit) {
        collection.get().addOnSuccessListener { snapshot: QuerySnapshot? ->
            snapshot?.let(function)
        }
    }

    /**
     * Replaces the items of one bill section, found by the bill id and section_hms_time, then
     * rebuilds the bill and returns it with the saved rows.
     */
    fun saveSectionAndUpdateBill(
        billRow: BillRow,
        billItemRows: ArrayList<BillItemRow>,
        hmsTime: Int,
        function: (BillRow, ArrayList<BillItemRow>) -> Unit
    ) {

        collection.whereEqualTo("bill_id", billRow.id)
            .whereEqualTo("section_hms_time", hmsTime)
            .get().addOnSuccessListener { snapshot: QuerySnapshot? ->
                // clear old items
                val batch = db.batch()
                for (documentSnapshot: DocumentSnapshot in snapshot!!.documents) {
                    // Only existing section documents whose ids reappear in billItemRows are
                    // deleted; those are written again right after, and the section's other
                    // documents are kept.
                    if (!billItemRows.any { it.id == documentSnapshot.id }) continue
                    batch.delete(documentSnapshot.reference)
                }
                // Runs after the delete batch finishes, whether it succeeded or failed.
                batch.commit().continueWith { task ->
                    // save the section items, then refresh the bill
                    val savedBillItemRows: ArrayList<BillItemRow> = ArrayList()
                    for (billItemRow: BillItemRow in billItemRows) {
                        save(billItemRow) { savedRow -> savedBillItemRows.add(savedRow) }
                    }
                    updateBillRow(billRow) { updatedBillRow: BillRow ->
                        function(updatedBillRow, savedBillItemRows)
                    }
                }
            }
    }

    /**
     * Reloads all items of the bill and puts each item id into the section whose
     * bill_section_hms_time equals the item's section_hms_time.
     */
    internal fun updateBillRow(
        billRow: BillRow,
        function: (BillRow) -> Unit
    ) {
        this.collection.whereEqualTo("bill_id", billRow.id).get()
            .addOnSuccessListener { billItemRowSnapshots: QuerySnapshot? ->
                var billRow1 = billRow
                // billRow is modified in place, then totalled and saved; the saved row is passed back.
                var sections1 = billRow1.data.sections
                // clear bill items only
                if (sections1 != null) {
                    for (billSection1: BillSection in sections1) {
                        // Clears the item lists before the refill, so an item deleted from the
                        // store does not stay listed in its section.
                        billSection1.bill_items?.clear()
                    }
                }
                // spread bill items by row, section.time
                for (billItemRowSnapshot: DocumentSnapshot in billItemRowSnapshots!!.documents) {
                    try {

                        val billItemRow: BillItemRow? =
                            rowSnapshotToObject(billItemRowSnapshot)
                        // test null to continue jump error billItemRowSnapshot
                        if (null == billItemRow) continue
                        // filter section by section_hms_time
                        var _billSections: ArrayList<BillSection> = arrayListOf()
                        // If the bill has no sections, the !! throws for every item, each is
                        // skipped and no ids are placed.
                        for (billSection1: BillSection in sections1!!) {
                            // bill item not fit with this section's hms time => continue other section
                            if (billItemRow.data.section_hms_time != billSection1.bill_section_hms_time) {
                                _billSections.add(billSection1)
                                continue
                            }
                            // push item to section bill_items
                            billSection1.bill_items!!.add(billItemRow.id!!)
                            _billSections.add(billSection1)
                        }
                        sections1 = _billSections
                        billRow1.data.sections = sections1
                    } catch (exc: Exception) {
                        continue
                    }
                }
                UpdateBillRowSuccessListener(this, billRow1, function).onSuccess(billItemRowSnapshots)
            }
    }

    /**
     * Worked example: rows with times 1300, 900 and 1300 give [900, 1300]; duplicates are dropped,
     * then the list is sorted ascending.
     */
    internal fun getSectionHmsTimeArray(
        billItemRows: ArrayList<BillItemRow>
    ): ArrayList<Int> {
        // get section_hms_time from billItemRow.data.section_hms_time
        var sectionHmsTimes: ArrayList<Int> = arrayListOf()
        for (billItemRow2: BillItemRow in billItemRows) {
            val section_hms_time = billItemRow2.data.section_hms_time
            if (!sectionHmsTimes.any { time -> time == section_hms_time }) {
                // A row with a null section_hms_time matches no entry, so the !! throws.
                sectionHmsTimes.add(section_hms_time!!)
            }
        }
        // sort the sectionHmsTimes at ascending by number
        sectionHmsTimes.sort()
        return sectionHmsTimes
    }

    fun findAllByDate(
        startTime: Date,
        endTime: Date,
        function: (ArrayList<BillItemRow>) -> Unit
    ) {
        // Returns paid items with checkout_at strictly between startTime and endTime, newest
        // first; both bounds are excluded.
        collection.orderBy("checkout_at", Query.Direction.DESCENDING)
            .whereEqualTo("item_state", BillItemState.paid)
            .whereGreaterThan("checkout_at", startTime).whereLessThan("checkout_at", endTime)
            .get()
            .addOnSuccessListener { snapshot: QuerySnapshot? ->
                var billItemRows: ArrayList<BillItemRow?> = ArrayList()
                for (billItemRowSnapshot: DocumentSnapshot in snapshot!!.documents) {
                    try {

                        val rowSnapshot = billItemRowSnapshot
                        val billItemRow: BillItemRow? =
                            rowSnapshotToObject(rowSnapshot)
                        // test null to continue jump error rowSnapshot
                        if (null == billItemRow) continue
                        billItemRows.add(billItemRow)
                    } catch (exc: Exception) {
                        Log.e("ERROR", "findAllByDate: ${exc.message}")
                        continue
                    }
                }
                // Rows that failed to convert were never added, so filterNotNull only changes the
                // list's element type.
                var itemNotNulls: MutableList<BillItemRow> = billItemRows.filterNotNull().toMutableList()
                function(ArrayList(itemNotNulls))
            }
    }

}
