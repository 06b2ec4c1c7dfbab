/*
 * Reads and writes customer documents in the Firestore collection named by
 * FirestorePath.pathCustomer(), returning results through callbacks. Lookups, the duplicate check
 * and point changes call back only on success, so a failed query never reaches the caller. The add
 * and save methods start the write but don't wait for it. They take a client-generated or existing
 * document id and call back at once.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import com.dradalio.posmojo.firebase.pojo.Customer
import com.dradalio.posmojo.firebase.pojo.CustomerRow

open class CustomerRepository : BaseRepository() {

    private val collection = db.collection(FirestorePath.pathCustomer())


    /**
     * Rows come back sorted by name in ascending order, and an empty collection gives an empty
     * list.
     */
    fun findAll(function: (ArrayList<CustomerRow>) -> Unit) {
        collection.orderBy("name", Query.Direction.ASCENDING)
            .get()
            .addOnSuccessListener { result ->
                val list = ArrayList<CustomerRow>()
                for (document in result) {
                    list.add(CustomerRow(document.id, document.toObject(Customer::class.java)))
                }
                function(list)
            }
    }

    fun findById(customerId: String, function: (Customer?) -> Unit) {
        collection.document(customerId)
            .get().addOnSuccessListener { result ->
                val customer = result.toObject(Customer::class.java)
                function(customer)
            }
    }

    fun add(customer: Customer, function: (CustomerRow) -> Unit) {
        // document() makes its id on the client, so the id is known before the write finishes, and
        // the callback runs before Firestore confirms it.
        val documentReference = collection.document()
        documentReference.set(customer)
        val id = documentReference.id
        function(CustomerRow(id,customer))
    }

    fun save(customerRow: CustomerRow, function: (CustomerRow) -> Unit) {
        //edit mode
        if (customerRow.id != null) {
            // set replaces the whole stored document with the row's data instead of merging
            // fields.
            collection.document(customerRow.id!!)
                .set(customerRow.data)
            function(customerRow)
        } else {
            //new row
            val documentReference = collection.document()
            documentReference.set(customerRow.data)
            val id = documentReference.id
            function(CustomerRow(id,customerRow.data))
        }

    }

    /**
     * Reports true when the name clashes. For a new row, any match counts. For an existing row,
     * the result is true only if no matching document has the row's id. Example: editing row A
     * whose name matches only A gives false, and a name that matches only B gives true.
     */
    fun checkDuplicate(customerRow: CustomerRow, function: (Boolean) -> Unit) {
        collection.whereEqualTo("name", customerRow.data.name)
            .get()
            .addOnSuccessListener { result ->
                if (result.size() > 0) {
                    if (customerRow.id != null) {
                        val selectedItem = result.documents.firstOrNull { it.id == customerRow.id }
                        function(selectedItem == null)
                    } else {
                        function(true)
                    }
                } else {
                    function(false)
                }
            }
    }

    /**
     * All three fields must match, and only the first returned document is used.
     */
    fun findByIdWithBranch(
        businessId: String,
        branchId: String,
        userId: String?,
        function: (CustomerRow?) -> Unit
    ) {
        collection.whereEqualTo("business_id", businessId)
            .whereEqualTo("branch_id", branchId)
            .whereEqualTo("user_id", userId)
            .get().addOnSuccessListener { result ->
                if (result.documents.isEmpty()) {
                    function(null)
                } else {
                    val doc = result.documents[0]
                    function(CustomerRow(doc.id, doc.toObject(Customer::class.java)!!))
                }
            }
    }

    fun addPoints(userIdCustomer: String, point: Double, function: () -> Unit) {
        // FieldValue.increment adds on the server, so concurrent changes to points are not lost.
        // update fails if the document does not exist.
        collection.document(userIdCustomer).update("points", FieldValue.increment(point))
            .addOnSuccessListener {
                function()
            }
    }

    fun cutPoint(customerId: String, points: Double, function: () -> Unit) {
        // The amount is negated and added, so points of 10 cut by 3 become 7.
        collection.document(customerId).update("points", FieldValue.increment(-points))
            .addOnSuccessListener {
                function()
            }
    }


}
