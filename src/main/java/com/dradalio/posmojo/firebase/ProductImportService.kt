/*
 * Imports products, categories and item units from a CSV stream into Firestore.
 * importByInputStream loads the existing categories, item units and products in a nested chain,
 * then parses the CSV into the new*Rows lists, then commits them. Those lists and the running ids
 * are shared state between the parser and the committing methods. Each parsed row is checked
 * against both the loaded rows and the rows added so far, so a name or barcode is only imported
 * once. New category and item-unit ids come from running counters seeded by the repositories'
 * genId.
 */
package com.dradalio.posmojo.firebase

import android.util.Log
import java.util.Date
import com.google.firebase.firestore.FirebaseFirestore
import com.dradalio.posmojo.firebase.pojo.Category
import com.dradalio.posmojo.firebase.pojo.CategoryRow
import com.dradalio.posmojo.firebase.pojo.ItemUnit
import com.dradalio.posmojo.firebase.pojo.ItemUnitRow
import com.dradalio.posmojo.firebase.pojo.Product
import com.dradalio.posmojo.firebase.pojo.ProductRow
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

class ProductImportService(businessId: String, branchId: String) {

    private val tag = "ProductImportService"
    /**
     * Maximum number of product writes per Firestore batch in updateAll, kept below Firestore's
     * limit of 500 writes per batch.
     */
    val commitLimit = 400

    /**
     * Next id to give a new category or item unit; overwritten by initCategory and initItemUnit
     * before parsing, and incremented once per new row.
     */
    internal var categoryRunningId = 1
    internal var itemUnitRunningId = 1

    var repoProduct = com.dradalio.posmojo.firebase.ProductRepository(businessId, branchId)
    internal var repoCategory = CategoryRepository(businessId)
    var repoItemUnit = ItemUnitRepository(businessId)

    /**
     * categoryRows holds what is already stored and is read only for lookups; newCategoryRows
     * holds what this import will write. The item-unit and product pairs below follow the same
     * split.
     */
    internal var categoryRows: ArrayList<CategoryRow> = arrayListOf()
    internal var newCategoryRows: ArrayList<CategoryRow> = arrayListOf()

    internal var itemUnitRows: ArrayList<ItemUnitRow> = arrayListOf()
    internal var newItemUnitRows: ArrayList<ItemUnitRow> = arrayListOf()

    private var productRows: ArrayList<ProductRow> = arrayListOf()
    private var newProductRows: ArrayList<ProductRow> = arrayListOf()
    var db: FirebaseFirestore = FirebaseFirestore.getInstance()

    /**
     * Products are stored per branch, while categories and item units are shared per business.
     */
    internal val collectionProduct = db.collection(FirestorePath.pathProduct(branchId))
    internal val collectionCategory = db.collection(FirestorePath.pathCategory(businessId))
    internal val collectionItemUnit = db.collection(FirestorePath.pathItemUnit(businessId))

    /**
     * The callback gets the parse result flag together with the message from updateAll, so the
     * parser's own message never reaches the caller.
     */
    fun importByInputStream(inputStream: InputStream, function: (Boolean, String) -> Unit) {

        val reader = InputStreamReader(inputStream)
        val br = BufferedReader(reader);
        // Clearing first stops a second import on the same instance from writing the previous
        // import's rows again.
        newProductRows.clear(); newCategoryRows.clear(); newItemUnitRows.clear()

        try {
            initCategory {
                initItemUnit {
                    initProduct {
                        // Parsing needs all three loads finished, because duplicate checks and
                        // category or unit lookups read productRows, categoryRows and
                        // itemUnitRows.
                        importFromCsvBufferedReader(br) { isSuccess: Boolean, message: String ->
                            updateAll { str -> function(isSuccess, str) }
                        }
                    }

                }
            }
        } catch (e: Exception) {
            Log.d(tag, "importByInputStream ", e)
            function(false, "เกิดข้อผิดพลาดบางประการ")
        }
    }

    /**
     * Sets the running id before loading rows, and only then runs the continuation. The same order
     * holds for initItemUnit.
     */
    private fun initCategory(function: () -> Unit) {
        repoCategory.genId {
            categoryRunningId = it
            repoCategory.findAll {
                categoryRows = it
                function()
            }
        }
    }

    internal fun initItemUnit(function: () -> Unit) {
        repoItemUnit.genId {
            itemUnitRunningId = it
            repoItemUnit.findAll {
                itemUnitRows = it
                function()
            }
        }
    }

    /**
     * Products have no running id, so only the existing rows are loaded for duplicate checks.
     */
    internal fun initProduct(function: () -> Unit) {
        repoProduct.findAll {
            productRows = it
            function()
        }
    }

    /**
     * Writes every new category, item unit and product in one batch, without the commitLimit split
     * that updateAll applies.
     */
    private fun updateAllBk(function: (str: String) -> Unit) {
        db.runBatch {
            //update category
            for (row in newCategoryRows) {
                it.set(collectionCategory.document(), row.data)
            }
            //update itemUnit
            for (row in newItemUnitRows) {
                it.set(collectionItemUnit.document(), row.data)
            }

            //update product
            for (row in newProductRows) {
                it.set(collectionProduct.document(), row.data)
            }
        }
            .addOnSuccessListener {
                function("Import เสร็จสิ้น")
            }
            .addOnFailureListener {
                Log.d(tag, "Error", it)
                function("เกิดข้อผิดพลาด")
            }
    }

    /**
     * Example: 900 new products give parts of 400, 400 and 100 rows, plus one category and unit
     * batch, for four commits in all.
     */
    internal fun updateAll(function: (str: String) -> Unit) {

        //manage rows data: split products into batches of at most commitLimit writes
        var productRowParts  = arrayListOf<ArrayList<ProductRow>>()
        // Starting with one empty part means an import with no products still commits one empty
        // product batch.
        productRowParts.add(arrayListOf())
        newProductRows.forEachIndexed{ i, row ->

            if(i%commitLimit==0 && i!=0){
                productRowParts.add(arrayListOf())
            }
            productRowParts.last().add(row)
        }

        var observable = arrayListOf<Observable<Boolean>>()
        var subscription = arrayListOf<Disposable>()

        for(productRows in productRowParts){
            observable.add(batchProductObservable(productRows))
        }
        observable.add(batchCategoryItemUnitObservable())

        // merge subscribes to every batch at once. The complete callback runs only after all
        // batches finish, and the first error runs the failure callback. Batches that were already
        // committed stay committed.
        subscription.add(
        Observable.merge(observable).subscribe(
                {//success
                },{//failed
                    function("เกิดข้อผิดพลาด")
                },{//complete
                    function("Import เสร็จสิ้น")
                }
            )
        )
    }

    /**
     * Wraps a single commit of all new categories and item units as an Observable that emits true
     * and then completes, or errors.
     */
    private fun batchCategoryItemUnitObservable(): Observable<Boolean> =
        Observable.create { emitter ->
            db.runBatch{
                //update category
                for (row in newCategoryRows) {
                    it.set(collectionCategory.document(), row.data)
                }
                //update itemUnit
                for (row in newItemUnitRows) {
                    it.set(collectionItemUnit.document(), row.data)
                }

            }.addOnSuccessListener {
                    emitter.onNext(true)
            }.addOnFailureListener{
                emitter.onError(it)
            }.addOnCompleteListener {
                emitter.onComplete()
            }
    }

    /**
     * One commit per part. The completion listener fires after both success and failure, and
     * RxJava's emitter ignores an onComplete that follows an onError.
     */
    private fun batchProductObservable(productRows: ArrayList<ProductRow>): Observable<Boolean> =
        Observable.create { emitter ->
            db.runBatch{
                for (row in productRows) {
                    it.set(collectionProduct.document(), row.data)
                }
            }.addOnSuccessListener {
                emitter.onNext(true)
            }.addOnFailureListener{
                emitter.onError(it)
            }.addOnCompleteListener {//complete success and failure
                emitter.onComplete()
            }

    }

    /**
     * Delegates to the repository's add and calls back when it finishes.
     */
    private fun updateCategory(function: () -> Unit) {
        repoCategory.add(newCategoryRows) {
            function()
        }
    }

    private fun updateProduct(function: () -> Unit) {
        repoProduct.add(newProductRows) {
            function()
        }
    }

    /**
     * Rows are ignored until a header row sets isStartRow. The header also picks the column
     * layout: "name" selects the lite layout (2), and the other header text selects the full
     * layout (1).
     */
    internal fun importFromCsvBufferedReader(bufferedReader: BufferedReader, function: (isSuccess: Boolean, message: String) -> Unit) {

        var isStartRow = false
        var rowArrayToProductType = 1

        bufferedReader.forEachLine {

            // A plain split on commas, so every comma starts a new column.
            val rowData = it.split(",")

            val iBarcode = rowData.getOrNull(2) ?: "" //option
            val iName = rowData.getOrNull(0) ?: "" //not option
            // A data row needs at least three columns and a non-empty first column. Once
            // isStartRow is set, header detection in the else branches is only reached for rows
            // with three or fewer columns.
            if(isStartRow && rowData.size > 2) {
                if(rowData.getOrNull(0) != "") {
                    //find exist name
                    val existName = productRows.any { it.data.name == iName } || newProductRows.any { it.data.name == iName }
                    // A blank barcode never counts as a duplicate, so several products without
                    // barcodes can be imported as long as their names differ.
                    val existBarcode = if (iBarcode.isBlank()) false else productRows.any { it.data.barcode == iBarcode } || newProductRows.any { it.data.barcode == iBarcode }
                    if (!existName && !existBarcode) {//not found duplicate data

                        //add product
                        if (rowArrayToProductType == 2) {
                            rowArrayLiteToProduct(rowData)
                        } else {
                            // Rows whose name contains this fixed text are skipped in the full
                            // layout, and so are blank names.
                            if(iName.isNotBlank() && !iName.contains("สิ้นสุดเอกสาร")) {
                                rowArrayToProduct(rowData)//name is require
                            }
                        }
                    }
                }
            }
            // read header line
            else if(iName =="name"){
            isStartRow = true
            rowArrayToProductType = 2
        }
            else if (iName == "ชื่อสินค้า") {
                isStartRow = true
                rowArrayToProductType = 1
            }
        }
        // Always reports success. Rows that fail to parse are skipped silently rather than
        // reported.
        function(true, "นำเข้าข้อมูลเสร็จสิ้น")
    }

    /**
     * Lite layout: 0 name, 1 image url, 2 barcode, 3 price, 4 cost, 5 stock count, 6 category
     * name. Numbers that fail to parse become 0.0.
     */
    private fun rowArrayLiteToProduct(rowArray: List<String>) {

        //add category
        val existCategoryId =
            newCategoryRows.firstOrNull { (it.data.name == rowArray.getOrNull(6)) }
                ?: categoryRows.firstOrNull { (it.data.name == rowArray.getOrNull(6)) }
        var categoryId = 0

        // Unlike rowArrayToProduct, an empty or missing category column is not skipped here. It is
        // matched or created like any other name.
        if (existCategoryId == null) {
            newCategoryRows.add(
                CategoryRow(null,
                    Category(
                        id = categoryRunningId,
                        name = rowArray.getOrNull(6)//name
                    )
                )
            )
            // Example: with categoryRunningId 5, two unseen categories get ids 5 and 6, and a
            // later row naming the first one reuses 5 from newCategoryRows.
            categoryId = categoryRunningId
            categoryRunningId++
        } else {
            // A matched category whose stored id is null gives the product category 0.
            categoryId = existCategoryId.data.id ?: 0
        }

        newProductRows.add(
            ProductRow(
                null,
                Product(
                    name = rowArray.getOrNull(0),
                    barcode = rowArray.getOrNull(2),
                    cost = rowArray.getOrNull(4)?.toDoubleOrNull() ?: 0.0,
                    price = rowArray.getOrNull(3)?.toDoubleOrNull() ?: 0.0,
                    stock_count = rowArray.getOrNull(5)?.toDoubleOrNull() ?: 0.0,
                    category_id = categoryId,
                    image_url = rowArray.getOrNull(1)//image url
                )
            )
        )
    }

    /**
     * Full layout: 0 name, 1 image url, 2 barcode, 3 price, 4 cost, 5 item unit name, 6 stock
     * count, 7 category name. An empty category or unit leaves that id null.
     */
    private fun rowArrayToProduct(rowArray: List<String>) {

        var categoryId: Int? = null
        //add category
        var rowC = (rowArray.getOrNull(7) ?: "").trim()
        // Category names are trimmed before matching, so a value with surrounding spaces matches
        // the stored name.
        if (rowC!="") {
            val existCategoryId =
                newCategoryRows.firstOrNull { (it.data.name == rowC) }
                    ?: categoryRows.firstOrNull { (it.data.name == rowC) }

            if (existCategoryId == null) {
                if(rowC!="") {
                    newCategoryRows.add(
                        CategoryRow(
                            null,
                            Category(
                                id = categoryRunningId,
                                name = rowC//name
                            )
                        )
                    )
                    categoryId = categoryRunningId
                    categoryRunningId++
                }
            } else {
                categoryId = existCategoryId.data.id ?: 0
            }
        }

        //add itemUnit
        var itemUnitId : Int? = null
        rowC = (rowArray.getOrNull(5) ?: "").trim()
        if (rowC!="") {
            // Units added earlier in this import are searched first, then stored units. A new unit
            // takes itemUnitRunningId, for example 3, and the counter moves on to 4.
            val existItemUnitId = newItemUnitRows.firstOrNull { (it.data.name == rowC) } ?: itemUnitRows.firstOrNull { (it.data.name == rowC) }
            if (existItemUnitId == null) {
                newItemUnitRows.add(
                    ItemUnitRow(null, ItemUnit(id = itemUnitRunningId, name = rowC, created_at = Date()))
                )
                itemUnitId = itemUnitRunningId
                itemUnitRunningId++
            } else {
                itemUnitId = existItemUnitId.data.id ?: 0
            }
        }

        // The name and barcode are stored untrimmed, exactly as they were split, while the
        // category and unit names were trimmed.
        newProductRows.add(
            ProductRow(
                null,
                Product(
                    name = rowArray.getOrNull(0),
                    barcode = rowArray.getOrNull(2),
                    cost = rowArray.getOrNull(4)?.toDoubleOrNull() ?: 0.0,
                    price = rowArray.getOrNull(3)?.toDoubleOrNull() ?: 0.0,
                    stock_count = rowArray.getOrNull(6)?.toDoubleOrNull() ?: 0.0,
                    category_id = categoryId,
                    image_url = rowArray.getOrNull(1),//image url
                    item_unit_id = itemUnitId

                )))
    }
}
