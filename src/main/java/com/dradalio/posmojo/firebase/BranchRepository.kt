/*
 * Wraps the Firestore branch collection: it creates or overwrites branch documents, bumps each
 * branch's running customer counter, sets its default QR pay type, and looks branches up by
 * business or by id. Results reach callers through callbacks as BranchRow values that pair a
 * document id with its Branch data. getById also restarts the customer counter at 1 when the
 * stored counter date is not today, so a read may write before its callback runs.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.QuerySnapshot
import com.dradalio.base.toYearMonthDayInt
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.firebase.pojo.Branch
import com.dradalio.posmojo.firebase.pojo.BranchRow
import com.dradalio.posmojo.statics.QrPayType

class BranchRepository : BaseRepository() {

    private val collection: CollectionReference = db.collection(FirestorePath.pathBranch())

    //================== save
    fun add(branch: Branch, function: (branchDto: BranchRow) -> Unit) {
        val ref = collection.document()
        val id = ref.id
        ref.set(branch)
        // The callback runs at once with the new id; it does not wait for the set to finish.
        function(BranchRow(id, branch))
    }

    fun save(row: BranchRow, function: (ref: BranchRow) -> Unit) {
        // A null id creates a new document; otherwise set replaces the whole document stored under
        // that id.
        val ref = if (row.id == null) collection.document() else collection.document(row.id!!)
        ref
            .set(row.data)
            .addOnSuccessListener { function(BranchRow(ref.id, row.data)) }
    }

    //================== update
    fun plusNextCustomerNumber(branchId: String, function: () -> Unit) {
        // The increment is applied by the server, so two clients bumping the counter at the same
        // time both count.
        collection.document(branchId)
            .update("running_customer_number_next", FieldValue.increment(1L))
            .addOnSuccessListener { function() }
    }

    fun updateDefaultQrPayType(branchId: String, qrPayType: QrPayType, function: () -> Unit) {
        collection.document(branchId)
            .update("default_qr_pay_type", qrPayType)
            .addOnSuccessListener { function() }
    }

    //================== get
    fun findByBusiness(businessId: String, function: (list: List<BranchRow>) -> Unit) {
        // Matches documents whose business_id field equals the given id.
        collection
            .whereEqualTo("business_id", businessId)
            .get()
            .addOnSuccessListener { snapshot: QuerySnapshot ->
                if (snapshot.isEmpty) {
                    // No matches give an empty list.
                    function(arrayListOf())
                } else {
                    function(snapshot
                        .map {
                            it.data["qr_pay_params"] = null
                            BranchRow(
                                it.id,
                                it.toObject(Branch::class.java)
                            )
                        })
                }
            }
    }

    fun getById(branchId: String, function: (row: BranchRow) -> Unit) {
        collection
            .document(branchId)
            .get()
            .addOnSuccessListener { snapshot: DocumentSnapshot ->
                val data = snapshot.data!!
                if (data["qr_pay_params"] != null) {
                    data.put("qr_pay_params", null)
                }
                val row = BranchRow(
                    snapshot.id,
                    snapshot.toObject(Branch::class.java)!!
                )
                // When the stored date equals today's value from toYearMonthDayInt, the row is
                // passed on as read.
                if (row.data.running_customer_number_date == DateTimeUtils.getAbsoluteToDayDate().toYearMonthDayInt()) {
                    function(row)
                } else {
                    // A new day restarts the running customer number
                    val today = DateTimeUtils.getAbsoluteToDayDate().toYearMonthDayInt()
                    val ref = collection.document(branchId)
                    // This re-reads the document in a transaction and updates only the two counter
                    // fields, and the callback waits for the write to succeed.
                    db.runTransaction { tx ->
                        val current = tx.get(ref).toObject(Branch::class.java)!!
                        // Checking again inside the transaction means a counter another client
                        // already reset today is left alone, along with any increments made since.
                        if (current.running_customer_number_date != today) {
                            tx.update(ref, "running_customer_number_next", 1, "running_customer_number_date", today)
                            // The local copy gets the same values so the callback sees what was
                            // written.
                            current.running_customer_number_next = 1
                            current.running_customer_number_date = today
                        }
                        // The value returned here is the transaction's result, handed to the
                        // success listener below.
                        current
                    }.addOnSuccessListener { branch -> function(BranchRow(branchId, branch)) }
                }
            }
    }

    // Does nothing; the callback is never invoked
    fun addUser(userId: String, branchId: String, function: (row: BranchRow) -> Unit) {
    }

}
