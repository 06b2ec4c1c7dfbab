/*
 * Reads and writes one business's category documents in Firestore, and removes their images from
 * Firebase Storage. Every call is asynchronous and answers through a callback, which here runs
 * from a success or completion listener, or right away. A category has two identities: the
 * Firestore document id kept in the row, and a numeric id field inside the data that genId sets to
 * one more than the highest stored value. clearAll removes the stored images first and only then
 * deletes every category document.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.dradalio.posmojo.firebase.pojo.Category
import com.dradalio.posmojo.firebase.pojo.CategoryRow

class CategoryRepository(

    businessId:String

): BaseRepository() {

    private val collection = db.collection( FirestorePath.pathCategory(businessId))

    fun findById(categoryId:String, function: (pojo: Category?) -> Unit) {
        collection.document(categoryId).get().addOnSuccessListener{ document->
            val category = document.toObject(Category::class.java)
            function(category)
        }

    }

    /**
     * Matches on exact name equality. Without a row id, any match yields true. With a row id, the
     * result is false whenever one of the matches is that same document, and true otherwise.
     * Example: the row id is "a" and the name is "Tea". If only "b" matches, the result is true;
     * if "a" matches, it is false.
     */
    fun checkDuplicate(row: CategoryRow, function: (result:Boolean) -> Unit) {

        collection
            .whereEqualTo( "name", row.data.name)
            .get()
            .addOnSuccessListener { result ->

                val count = result.size()

                if (count > 0){

                    if (row.id != null){

                        val duplicateName =  result.documents.firstOrNull { doc ->
                            doc.id == row.id
                        }

                        if (duplicateName != null) {
                            function(false)
                        }
                        else {
                            function(true)
                        }

                    }
                    else {
                        function(true)
                    }
                }
                else{
                    function(false)
                }
            }

    }

    /**
     * The id comes from a locally created reference, so the callback receives it at once without
     * waiting for the write.
     */
    fun add(category: Category, function: (row: CategoryRow) -> Unit) {

        val ref = collection.document()
        ref.set(category)

        function(CategoryRow(ref.id, category))

    }

    /**
     * A row without a document id gets a new document. A null numeric id is filled by genId first,
     * so in those cases the write waits for genId's query.
     */
    fun save(row: CategoryRow, function: (row: CategoryRow) -> Unit) {

        if (row.id != null) {

            if  (row.data.id == null){

                genId { id->

                    row.data.id = id
                    collection.document(row.id!!).set(row.data)
                    function(row)
                }

            }
            else{
                collection.document(row.id!!).set(row.data)
                function(row)
            }

        }
        else {

            genId { id->

                row.data.id = id

                val ref = collection.document()
                ref.set(row.data)
                function(CategoryRow(ref.id, row.data))
            }
        }

    }

    /**
     * Sorts descending and takes one document to find the current maximum, and an empty collection
     * starts at 1. Example: a top id of 7 yields 8. The field is read through string formatting
     * and then toInt.
     */
    internal  fun genId(function: (id:Int) -> Unit) {

        collection.orderBy( "id", Query.Direction.DESCENDING)
            .limit(1)
            .get()
            .addOnSuccessListener {snapshots ->

                if (snapshots.isEmpty){
                    function(1)
                }
                else {

                    val maxId = "${snapshots.documents[0].get("id")}".toInt()+1
                    function(maxId)
                }

            }


    }

    /**
     * Rows come back sorted by name, each pairing the document id with its deserialized Category.
     */
    fun findAll(function: (rows: ArrayList<CategoryRow>) -> Unit) {

        collection.orderBy("name", Query.Direction.ASCENDING).get()
            .addOnSuccessListener { result ->

                val rows = ArrayList<CategoryRow>()

                result.forEach { document ->
                    val id = document.id
                    val data = document.toObject(Category::class.java)
                    rows.add(CategoryRow(id, data))
                }

                function(rows)

            }

    }

    /**
     * All rows go into one batch under fresh document ids, and each row's own id is not used. The
     * callback runs after the commit succeeds.
     */
    fun add(rows: ArrayList<CategoryRow>, function: () -> Unit) {

        val batch = db.batch()

        rows.forEach { row ->
            val document = collection.document()
            batch.set(document, row.data)
        }

        batch.commit().addOnSuccessListener {
            function()
        }

    }

    /**
     * A row that has no document id calls back at once without contacting Firestore.
     */
    fun delete(row: CategoryRow, function: () -> Unit) {

        if (row.id != null) {

            collection.document(row.id!!).delete().addOnSuccessListener {
                function()
            }

        }
        else {
            function()
        }

    }

    /**
     * The callback runs on success and also when the failure's class is named StorageException.
     */
    fun deleteImage(
        businessId: String,
        row: CategoryRow,
        function: (() -> Unit)
    ) {

        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference


        val storagePath = getPathFileNameImage(businessId, row)
        val imageRef = storageRef.child(storagePath)
        imageRef.delete()
            .addOnSuccessListener {
                function()
            }
            .addOnFailureListener {e->

                if (e.javaClass.simpleName == "StorageException"){
                    function()
                }

            }

    }

    /**
     * The file name is the row's document id appended to the business's category image path.
     */
    fun getPathFileNameImage( businessId:String, row: CategoryRow ):String {

        return  FirebaseStorageParm.pathCategoryImage(businessId) + "${row.id}"

    }

    /**
     * Creates a reference only, so a new id is returned and nothing is written.
     */
    fun newDocumentId():String {

        val document = collection.document()
        return  document.id

    }

    fun clearAll(
        businessId:String,
        function: (() -> Unit)
    ) {

        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference

        val listRef = storageRef.child(FirebaseStorageParm.folderCategoryImage(businessId))
        listRef.listAll()
            .addOnSuccessListener { result ->

                if (result.items.size == 0){

                    clearAllData(function)

                }
                else {

                    // The counter drops on completion, not on success, so failed image deletes
                    // still count toward reaching zero.
                    var pending = result.items.size

                    for (i in 0 until result.items.size) {

                        val imageRef = result.items[i]

                        imageRef.delete()
                            .addOnCompleteListener {
                                // Category documents are removed once every listed image's
                                // delete completes.
                                pending--
                                if (pending == 0){
                                    clearAllData(function)
                                }

                            }
                    }

                }

            }


    }

    /**
     * Deletes every category document in one batch, and the callback runs whether the batch
     * succeeds or fails.
     */
    fun clearAllData( function: ( () -> Unit ) ) {

        collection.get().addOnSuccessListener { snapshots ->

            db.runBatch { batch ->

                snapshots.documents.forEach {
                    batch.delete(it.reference)
                }

            }
                .addOnSuccessListener {
                    function.invoke()
                }
                .addOnFailureListener { function() }

        }

    }

}
