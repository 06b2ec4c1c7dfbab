/*
 * Handles expense documents in the branch's Firestore expense collection and reports results
 * through callbacks. Saving writes the expense, then loads the products its items refer to and
 * works out each one's new average cost. One batch then raises each product's stock count and sets
 * its cost, and the caller's callback runs only after that batch finishes. The queries list every
 * expense newest first, or only those whose year_month_day falls in one year-month.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import com.dradalio.posmojo.firebase.pojo.Expense
import com.dradalio.posmojo.firebase.pojo.Expense.ExpenseItem
import com.dradalio.posmojo.firebase.pojo.ExpenseRow

class ExpenseRepository(val businessId: String, val branchId: String) : BaseRepository() {

    val collection: CollectionReference
    internal val productCollection: CollectionReference

    init {
        collection = db.collection(FirestorePath.pathExpense(branchId))
        productCollection = db.collection(FirestorePath.pathProduct(branchId))
    }

    /**
     * Passes null when no document has this id; otherwise it passes the row built from the stored
     * Expense.
     */
    fun findById(billId: String, function: (row: ExpenseRow?) -> Unit) {
        collection.document(billId)
            .get()
            .addOnSuccessListener {
                if (it.exists()) {
                    function(ExpenseRow(it.id, it.toObject(Expense::class.java)!!))
                } else {
                    function(null)
                }
            }
    }

    fun save(row: ExpenseRow, itemsForUpdate: ArrayList<ExpenseItem>, function: (row: ExpenseRow) -> Unit) {
        var refDoc: DocumentReference? = null
        // A null id makes Firestore generate a new document id, while an existing id means set
        // replaces that document's contents.
        if (row.id == null) {
            refDoc = collection.document()
        } else {
            refDoc = collection.document(row.id!!)
        }

        refDoc!!.set(row.data)
            .addOnSuccessListener {
                //TODO:cost Expense update cost and cut stock
                updateCostAndCutStock(itemsForUpdate) {
                    // The returned row carries the id actually written, which includes a generated
                    // one, and it is delivered only after the stock and cost batch completes.
                    function(ExpenseRow(refDoc.id, row.data))
                }
            }
    }

    //TODO:cost Expense ตัดสตร็อคสินค้าเข้า   ตอนซื้อสินค้าเข้าจะทำการอัพเดทราคาต้นทุน ด้วยสูตร Avg CostPriceAndAddStock
    //The Avg Cost Price  if 10 unit entry is 20  after 10 more entry is 25
    //AvgCostPrice = 20*10+10*25 / 20
    internal fun updateCostAndCutStock(itemsForUpdate: ArrayList<ExpenseItem>, function: () -> Unit) {
        // Items without id_ref are never looked up, and products whose stock_count is null are
        // left out of both the cost update and the stock update.
        val pairUpdateCost = ArrayList<Pair<String, Double>>()
        val itemsForUpdateStock = ArrayList<ExpenseItem>()

        val ids = arrayListOf<String>()
        for (item in itemsForUpdate) {
            if (item.id_ref != null) {
                ids.add(item.id_ref!!)
            }
        }

        ProductRepository(businessId, branchId).findAllByIds(ids) { products ->
            products.forEach { prod ->
                val item = itemsForUpdate.find { it.id_ref == prod.id }
                if (item != null && prod.data.stock_count != null) {
                    val id_ref = item.id_ref
                    if (id_ref != null) {
                        //TODO:cost AvgCostPrice = newQty*newPrice+preQty*preprice / newQty + preQty
                        val avgQty = (item.qty + (prod.data.stock_count ?: 0.0))
                        val price = (item.price * item.qty) + ((prod.data.cost ?: 0.0) * (prod.data.stock_count ?: 0.0))
                        // Weighted average rounded up: with 10 in stock at cost 20 and 10 bought
                        // at 25, price is 450 and avgQty is 20, giving ceil(22.5) = 23. When stock
                        // plus quantity is zero, the item's own price, rounded up, becomes the
                        // cost.
                        val avg_cost = if (avgQty != 0.0) Math.ceil(price / avgQty) else Math.ceil(item.price)

                        pairUpdateCost.add(Pair(id_ref, avg_cost))
                        itemsForUpdateStock.add(item)
                    }
                }
            }

            //update Stock Count
            db.runBatch { batch ->

                //TODO:cost update stock count
                itemsForUpdateStock.forEach { item ->
                    if (item.id_ref != null) {
                        // FieldValue.increment adds qty on the server, so a positive qty raises
                        // stock without first reading the current count.
                        val refDoc = productCollection.document(item.id_ref!!)

                        //item.qty เป็น + เพราะเป็นสินค้าเข้า เข้ามา ตัวอย่าง 10 -10 = 0... - -10  = 0 + 10 = 10
                        batch.update(refDoc, "stock_count", FieldValue.increment(item.qty))
                    }
                }
                //TODO:cost update Avg Cost Price  กำหนดไว้ที่สูตร Average (AVCO) >>>
                pairUpdateCost.forEach {
                    val refDoc = productCollection.document(it.first)
                    batch.update(refDoc, "cost", it.second)
                }
            }.addOnCompleteListener {
                // Runs on completion whether the batch succeeded or failed.
                function()
            }
        }
    }

    //ค้างจ่าย ยอดจ่าย
    fun findAllNew(function: (rows: ArrayList<ExpenseRow>) -> Unit) {}
    fun findAllPaid(function: (rows: ArrayList<ExpenseRow>) -> Unit) {}
    fun findMyAllNew(userId: String, function: (rows: ArrayList<ExpenseRow>) -> Unit) {}

    fun findAll(function: (rows: ArrayList<ExpenseRow>) -> Unit) {
        collection.orderBy("created_at", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener {
                    val ret = ArrayList<ExpenseRow>()
                    for (doc in it) {
                        val data = doc.toObject(Expense::class.java)
                        val row = ExpenseRow(doc.id, data)
                        ret.add(row)
                    }

                    function(ret)
                }
    }

    fun findAll(yearMonthInt: Int, function: (rows: ArrayList<ExpenseRow>) -> Unit) {
        // Appending digits brackets the month: 202403 gives from 20240300 and to 20240332, so the
        // exclusive bounds keep days 01 to 31. This assumes year_month_day is stored as a yyyymmdd
        // integer.
        val from = (yearMonthInt.toString() + "00").toInt()
        val to = (yearMonthInt.toString() + "32").toInt()

        collection.orderBy("year_month_day", Query.Direction.DESCENDING)
            .whereGreaterThan("year_month_day", from).whereLessThan("year_month_day", to)
            .get()
            .addOnSuccessListener {
                val ret = ArrayList<ExpenseRow>()
                for (doc in it) {
                    val data = doc.toObject(Expense::class.java)
                    val row = ExpenseRow(doc.id, data)
                    ret.add(row)
                }

                function(ret)
            }
    }

    /**
     * Only builds a local reference to get a fresh id; nothing is written to Firestore.
     */
    fun newDocumentId(): String {
        val ref = collection.document()
        return ref.id
    }

    /**
     * The image file name is the expense storage path followed by the row id.
     */
    fun getPathFileNameImage(row: ExpenseRow): String {
        return (FirebaseStorageParm.pathExpenseImage(businessId, branchId) + row.id.toString())
    }


    /**
     * row.id must be non-null, and the callback receives true with an empty message once the
     * delete succeeds.
     */
    fun delete(row: ExpenseRow, function: (isSuccess: Boolean, message: String) -> Unit) {
        collection.document(row.id!!).delete().addOnSuccessListener {
            function(true, "")
        }
    }

}
