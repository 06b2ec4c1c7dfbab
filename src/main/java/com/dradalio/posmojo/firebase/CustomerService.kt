/*
 * Provides customer operations over one shared CustomerRepository, mostly by passing each callback
 * straight through. Two methods turn a points user's data into a new Customer for a business and
 * branch. They save it only when the repository finds no customer for that business, branch and
 * user id. Results arrive only through callbacks, so callers must continue inside them rather than
 * after the call returns.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.Customer
import com.dradalio.posmojo.firebase.pojo.CustomerRow
import com.dradalio.posmojo.firebase.pojo.PointzUserRow
import java.util.ArrayList

class CustomerService {
    private var repo = CustomerRepository()

    /**
     * The callback receives whatever row the repository hands back after saving.
     */
    public fun save(row: CustomerRow, function: (row: CustomerRow) -> Unit) {
        repo.save(row) {
            function(it)
        }
    }

    public fun checkDuplicate(row: CustomerRow, function: (row: Boolean) -> Unit) {
        repo.checkDuplicate(row) {
            function(it)
        }
    }

    public fun findAll(function: (list: ArrayList<CustomerRow>) -> Unit) {
        repo.findAll() {
            function(it)
        }
    }

    /**
     * The callback gets true, "saved" and the new row when no customer exists yet, or false, "cant
     * save" and the existing row when one does.
     */
    public fun findByPointzUserId(
        businessId: String,
        branchId: String,
        pointzUserId: String,
        function: (b: Boolean, msg: String, it: CustomerRow?) -> Unit
    ) {
        PointzUserRepository().findById(pointzUserId) {
            // If findById yields null, function gets false and no row.
            val data = it?.data ?: return@findById function(false, "not found", null)

            // New customers start with a blank description and phone, zero points, the current
            // time as created_at and no updated_at.
            var customer = Customer()
            customer.business_id = businessId
            customer.branch_id = branchId
            customer.user_id = data.user_id
            customer.name = data.firebase_display_name
            customer.desc = ""
            customer.email = data.firebase_email
            customer.phone = ""
            customer.created_at = java.util.Date()
            customer.updated_at = null
            customer.points = 0.0

            repo.findByIdWithBranch(
                businessId,
                branchId,
                customer.user_id
            ) { csRow ->
                if (csRow == null) {
                    // Reached only when the business, branch and user lookup returns null, so a
                    // second call for the same user yields the existing row instead.
                    repo.save(CustomerRow(null, customer)) {
                        function(true, "saved", it)
                    }
                } else {
                    function(false, "cant save", csRow)
                }
            }

        }
    }

    /**
     * Same flow as findByPointzUserId, but it starts from a row the caller already holds, so no
     * points-user lookup happens.
     */
    public fun saveByPointzUser(
        businessId: String,
        branchId: String,
        pointzUserRow: PointzUserRow, function: (b: Boolean, msg: String, it: CustomerRow?) -> Unit
    ) {

        val data = pointzUserRow.data

        var customer = Customer()
        customer.business_id = businessId
        customer.branch_id = branchId
        customer.user_id = data.user_id
        customer.name = data.firebase_display_name
        customer.desc = ""
        customer.email = data.firebase_email
        customer.phone = ""
        customer.created_at = java.util.Date()
        customer.updated_at = null
        customer.points = 0.0

        repo.findByIdWithBranch(
            businessId,
            branchId,
            customer.user_id
        ) {
            if (it == null) {
                repo.save(CustomerRow(null, customer)) {
                    function(true, "saved", it)
                }
            } else {
                function(false, "cant save", it)
            }
        }
    }

    /**
     * Both point methods delegate to the repository, and the callback carries no result.
     */
    public fun addPoints(userIdCustomer: String, point: Double, function: () -> Unit) {
        repo.addPoints(userIdCustomer, point, function)
    }

    public fun cutPoint(customerId: String, points: Double, function: () -> Unit) {
        repo.cutPoint(customerId, points, function)
    }

}
