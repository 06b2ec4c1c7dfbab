/*
 * Reads and writes bill documents for one branch in Firestore, turning each snapshot into a
 * BillRow that pairs the document id with its Bill data. Every call is asynchronous and gives its
 * result to the caller's lambda only from a success listener, so on failure the callback never
 * runs. Deleting, cancelling and wiping also touch the branch's bill-item collection, so bills and
 * their items change together. Bill numbers are made by reading the highest stored bill_no and
 * incrementing its running part.
 */
package com.dradalio.posmojo.firebase

import android.util.Log
import com.google.firebase.firestore.Query
import com.dradalio.base.toYearMonthInt
import com.dradalio.posmojo.firebase.pojo.Bill
import com.dradalio.posmojo.firebase.pojo.BillRow
import com.dradalio.posmojo.statics.BillState
import com.dradalio.posmojo.statics.PaymentMethod
import java.util.Date

class BillRepository(
        val businessId: String,
        val branchId: String
) : BaseRepository() {

    /**
     * All queries in this class run against this one per-branch bill collection.
     */
    val collection = db.collection(FirestorePath.pathBill(branchId))

    /**
     * Passes null when the document does not exist, otherwise the id and data wrapped as a
     * BillRow.
     */
    fun findById(billId: String, function: (BillRow?) -> Unit) {
        collection.document(billId).get().addOnSuccessListener {
            if (it.exists()) {
                val id = it.id
                val data = it.toObject(Bill::class.java)!!
                function(BillRow(id, data))
            } else {
                function(null)
            }
        }
    }

    fun save(billRow: BillRow, function: (BillRow) -> Unit) {

        val ref = if (billRow.id == null) {
            collection.document()
        } else {
            collection.document(billRow.id!!)
        }

        ref.set(billRow.data).addOnSuccessListener {
            function(BillRow(id = ref.id, data = billRow.data))
        }

    }

    /**
     * Returns every bill, newest created_at first.
     */
    fun findAll(function: (ArrayList<BillRow>) -> Unit) {
        collection.orderBy("created_at", Query.Direction.DESCENDING).get().addOnSuccessListener {
            val res = ArrayList<BillRow>()
            for (document in it) {
                val id = document.id
                val data = document.toObject(Bill::class.java)!!

                res.add(BillRow(id, data))
            }
            function(res)
        }
    }

    fun findAllNew(function: (ArrayList<BillRow>) -> Unit) {
        Log.d(tag, "repo findAllNew ")

        collection.orderBy("created_at", Query.Direction.DESCENDING)
                .whereEqualTo("bill_state", BillState.new_).get().addOnSuccessListener {
                    Log.d(tag, "repo findAllNew " + it.size())
                    val res = ArrayList<BillRow>()
                    for (document in it) {
                        val id = document.id
                        val data = document.toObject(Bill::class.java)!!

                        res.add(BillRow(id, data))
                    }
                    function(res)
                }
    }

    /**
     * Like findAllNew but restricted to bills whose user_id_creator matches the given user.
     */
    fun findMyAllNew(userIdOfficer: String, function: (ArrayList<BillRow>) -> Unit) {
        Log.d(tag, "repo findAllNew ")

        collection.orderBy("created_at", Query.Direction.DESCENDING)
                .whereEqualTo("bill_state", BillState.new_)
                .whereEqualTo("user_id_creator", userIdOfficer).get().addOnSuccessListener {
                    Log.d(tag, "repo findAllNew " + it.size())
                    val res = ArrayList<BillRow>()
                    for (document in it) {
                        val id = document.id
                        val data = document.toObject(Bill::class.java)!!

                        res.add(BillRow(id, data))
                    }
                    function(res)
                }

    }


    /**
     * Gets paid bills whose checkout_at is strictly between the two dates, so bills exactly on
     * either bound are left out; results are newest checkout first.
     */
    fun findAllPaid(startTime: Date, endTime: Date, function: (ArrayList<BillRow>) -> Unit) {

        collection.orderBy("checkout_at", Query.Direction.DESCENDING)
                .whereEqualTo("bill_state", BillState.paid)
                .whereGreaterThan("checkout_at", startTime)
                .whereLessThan("checkout_at", endTime)

                .get().addOnSuccessListener {

                    val res = ArrayList<BillRow>()
                    for (document in it) {
                        val id = document.id
                        val data = document.toObject(Bill::class.java)!!

                        res.add(BillRow(id, data))
                    }
                    function(res)
                }
    }

    /**
     * Gets all paid bills with no time window, ordered by created_at rather than checkout_at.
     */
    fun findAllPaid(function: (ArrayList<BillRow>) -> Unit) {
        Log.d(tag, "repo findAllNew ")

        collection.orderBy("created_at", Query.Direction.DESCENDING)
                .whereEqualTo("bill_state", BillState.paid).get().addOnSuccessListener {
                    Log.d(tag, "repo findAllNew " + it.size())
                    val res = ArrayList<BillRow>()
                    for (document in it) {
                        val id = document.id
                        val data = document.toObject(Bill::class.java)!!

                        res.add(BillRow(id, data))
                    }
                    function(res)
                }
    }

    /**
     * Deletes the bill's items (matched by bill_id) and the bill itself in one batch, so either
     * all go or none do. The row must carry an id.
     */
    fun delete(billRow: BillRow, function: (Boolean, msg: String) -> Unit) {
        val ref = db.collection(FirestorePath.pathBillItem(branchId))
        val billId = billRow.id!!

        ref.whereEqualTo("bill_id", billId).get().addOnSuccessListener { itChild ->

            val batch = db.batch()
            for (document in itChild.documents) {
                batch.delete(document.reference)
            }
            batch.delete(collection.document(billId))

            batch.commit().addOnSuccessListener {
                function(true, "Delete Success")
            }
        }
    }

    /**
     * Minimum digit width of the running number; a larger number is not truncated, since padStart
     * only adds zeros.
     */
    private val runningLength: Int = 5
    /**
     * Reads the single bill with the greatest bill_no, which compares as a string, and derives the
     * next number from it.
     */
    fun getBillNoNext(billNoPrefix: String, function: (String) -> Unit) {

        collection.orderBy("bill_no", Query.Direction.DESCENDING).limit(1).get().addOnSuccessListener { qs ->

            var billNoLast: String

            // With no bills stored, a fixed seed number is fed to genBillNo; it restarts at 1
            // unless the seed already holds the current prefix and year-month.
            if (qs.size() == 0) {
                billNoLast = "RE20191200001"
                billNoLast = genBillNo(billNoPrefix, billNoLast)

            } else {
                val bill = qs.documents[0].toObject(Bill::class.java)
                // A missing bill_no becomes an empty string, which genBillNo treats as no bill
                // this month.
                billNoLast = bill?.bill_no ?: ""
                billNoLast = genBillNo(billNoPrefix, billNoLast)
            }
            function(billNoLast)
        }
    }

    /**
     * Builds prefix + year-month int + zero-padded running number. For example, if tempStr were
     * "AB12" and the last number "AB1200041", stripping "AB12" leaves "00041", giving 42 and
     * "AB1200042".
     */
    private fun genBillNo(billNoPrefix: String, billNoLast: String): String {
        var runningNo: String = "";
        var tempStr = billNoPrefix + Date().toYearMonthInt().toString()
        val runningStr = billNoLast.replace(tempStr, "");
        // replace leaves the string unchanged only when the current prefix and year-month are
        // absent, so a new month or a changed prefix restarts at 00001.
        if(runningStr==billNoLast){ // No bill yet in this month
            runningNo = (1).toString()
        } else {
            runningNo = (runningStr.toInt() + 1).toString()
        }
        return tempStr+runningNo.padStart(runningLength,'0')
    }


    /**
     * Changes the passed row in place before saving, then cancels the bill's items; the callback
     * runs only after both writes succeed.
     */
    fun cancel(billRow: BillRow, function: () -> Unit) {
        billRow.data.bill_state = BillState.cancel
        billRow.data.canceled_at = Date()

        val billId = billRow.id!!
        collection.document(billId).set(billRow.data)
                .addOnSuccessListener {

                    // Cancel the items of this bill as well
                    BillItemRepository(businessId, branchId).cancelByBillId(billId) {
                        function()
                    }
                }
    }

    /**
     * Fetches all bill items, then all bills, and deletes both sets in one batch, so a failed
     * commit removes nothing.
     */
    fun cleanAll(function: () -> Unit) {
        BillItemRepository(businessId, branchId).get { itChild ->
            collection.get().addOnSuccessListener { itParent ->
                db.runBatch { batch ->

                    itChild.documents.forEach {
                        batch.delete(it.reference)
                    }

                    itParent.documents.forEach {
                        batch.delete(it.reference)
                    }
                }.addOnSuccessListener {
                    function()
                }
            }
        }

    }

    /**
     * Sums money_income of paid cash bills created by the user with checkout_at after openedAt
     * and, when closedAt is given, before it; a null closedAt leaves the range open-ended.
     */
    fun getSumCashIncomeByUserId(openedAt: Date, closedAt: Date?, uid: String, function : (Double) ->Unit ) {
        var query: Query = collection.whereEqualTo("payment_method", PaymentMethod.cash)
                .whereEqualTo("bill_state", BillState.paid)
                .whereEqualTo("user_id_creator", uid)
                .whereGreaterThan("checkout_at", openedAt)

        if(closedAt != null)
            query = query.whereLessThan("checkout_at", closedAt)

         query.get().addOnSuccessListener { itChild ->
             var totalIncomeCash = 0.0;
             for(res in itChild.documents){
                 // The field is turned into text first, so a missing field becomes "null" and,
                 // like any unparsable value, counts as 0.0 instead of failing the sum.
                 var money = "${res["money_income"]}".let {
                     try {
                         it.toDouble()
                     } catch (e : Exception){
                         0.0
                     }
                 }

                 totalIncomeCash += money
             }
             function(totalIncomeCash)
         }

    }

}
