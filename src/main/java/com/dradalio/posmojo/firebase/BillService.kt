/*
 * Wraps one branch's bill repository and forwards each bill query or change to it, handing results
 * back through callbacks instead of return values. Checkout runs a fixed chain: fetch the next
 * bill number, save the bill, credit customer points, then mark the bill's items checked out. Each
 * step starts only inside the previous step's callback. The caller's callback comes last and
 * receives the saved row.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.BillRow
import java.util.Date

class BillService(val businessId: String, val branchId: String) {

    private val TAG = "BillService"
    /**
     * Built from the constructor's businessId and branchId. Every forwarding method below goes
     * through this instance, so reassigning it redirects them all.
     */
    var repo = BillRepository(businessId, branchId)

    fun save(br: BillRow, function: (BillRow) -> Unit) {
        repo.save(br, function)
    }

    fun findAll(function: (ArrayList<BillRow>) -> Unit) {
        repo.findAll { function(it) }
    }

    fun findAllNew(function: (ArrayList<BillRow>) -> Unit) {
        repo.findAllNew(function)
    }

    fun findMyAllNew(userId:String?,function: (ArrayList<BillRow>) -> Unit) {
        // A null userId yields an empty list at once, and the repository is not queried.
        if (userId == null)
            function(arrayListOf())
        else
            repo.findMyAllNew(userId, function)
    }

    fun findAllPaid(function: (ArrayList<BillRow>) -> Unit) {
        repo.findAllPaid(function)
    }

    /**
     * Same query as above, narrowed to the given dates, which are passed through unchanged.
     */
    fun findAllPaid(startDate: Date, endDate: Date, function: (ArrayList<BillRow>) -> Unit) {
        repo.findAllPaid(startDate, endDate, function)
    }

    fun updateByItems(billId: String, function: (BillRow) -> Unit) {
        val biService = BillItemRepository(businessId, branchId)
        biService.findAllByBillId(billId){rows->
            var sum = 0.0
            for (i in rows.indices) {
                sum += (rows[i].data.price?.toDouble() ?: 0.0) * (rows[i].data.qty?.toDouble() ?: 0.0)
            }
        }


    }

    fun clearBillItem(billId: String, function: (BillRow) -> Unit) {
        BillItemRepository(businessId, branchId).clearByBillId(billId) {
            function(it)
        }
    }

    fun delete(billRow: BillRow, function: (Boolean,String) -> Unit) {
        repo.delete(billRow) { isSuccess, message ->
            function(isSuccess,message)
        }
    }

    /**
     * bill_no is set before the save, so the stored row carries it. The items' checkout time comes
     * from the saved row, or the current Date when that is null.
     */
    fun checkOut(billNoPrefix:String,billRow: BillRow, billItemRows: ArrayList<BillItemRow>, needCutIngredients: Boolean, function: (BillRow) -> Unit) {
        //find next bill & save
        repo.getBillNoNext(billNoPrefix) { billNo ->
            billRow.data.bill_no = billNo
            //save
            repo.save(billRow) { bRow ->
                //add customer point
                addCustomerPoint(billRow,billItemRows) {
                    //set bill item done
                    BillItemRepository(businessId, branchId).checkOutByBillId(billItemRows, bRow.data.checkout_at ?: Date(), needCutIngredients) {
                        function(bRow)
                    }
                }
            }
        }
    }

    fun findById(billId: String, function: (BillRow?) -> Unit) {
        repo.findById(billId) {
            function(it)
        }
    }

    fun cleanEmpty(function: () -> Unit) {
        function()
    }

    fun cancel(billRow: BillRow, function: () -> Unit) {
        repo.cancel(billRow){
            function()
        }
    }

    fun deleteAll(function: () -> Unit) {
        repo.cleanAll { function() }
    }

    fun getSumCashIncomeByUserId(openedAt: Date, closedAt: Date?, uid: String, function: (Double) -> Unit) {
        repo.getSumCashIncomeByUserId(openedAt, closedAt, uid) { function(it) }
    }

    internal fun addCustomerPoint(billRow: BillRow, billItemRows: ArrayList<BillItemRow>, function: (Double) -> Unit) {
        //add customer point
        if (billRow.data.user_id_customer != null) {
            // Item amounts are summed, and a null amount counts as 0. For example, amounts 12.5,
            // null and 7.5 give 20.0 points.
            var amount = 0.0
            for (i in 0..billItemRows.count() - 1) {
                amount += billItemRows[i].data.amount?.toDouble() ?: 0.0
            }
            CustomerService().addPoints(billRow.data.user_id_customer!!, amount) {
                function(amount)
            }
        } else
            function(0.0)
    }


}
