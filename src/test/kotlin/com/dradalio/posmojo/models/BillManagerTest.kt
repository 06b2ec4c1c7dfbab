/*
 * Runs BillManager as the cashier and checkout screens do, against a reset store holding branch
 * br1, whose customer numbering last ran yesterday up to 57. The first test loads bills for
 * different users and expects each new bill to take the next customer number of today, starting
 * again from 1. A reload for the same user must return the existing open bill. The second test
 * rings items up and syncs them, then checks out on a second manager loaded for the same user. It
 * reads back the stored bill, items, product stock and customer points, and checks that the
 * month's bill numbers keep running.
 */
package com.dradalio.posmojo.models

import com.dradalio.base.toYearMonthDayInt
import com.dradalio.base.toYearMonthInt
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.firebase.BillItemService
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.FirestorePath
import com.dradalio.posmojo.firebase.answer
import com.dradalio.posmojo.firebase.pojo.Bill
import com.dradalio.posmojo.firebase.pojo.BillItem
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.BillRow
import com.dradalio.posmojo.firebase.pojo.Branch
import com.dradalio.posmojo.firebase.pojo.Product
import com.dradalio.posmojo.firebase.pojo.User
import com.dradalio.posmojo.firebase.pojo.UserRow
import com.dradalio.posmojo.firebase.stored
import com.dradalio.posmojo.service.AppSetting
import com.dradalio.posmojo.statics.BillItemState
import com.dradalio.posmojo.statics.BillState
import com.dradalio.posmojo.statics.CashierMode
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class BillManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()
    private lateinit var appSetting: AppSetting

    @Before
    fun setUp() {
        FirebaseFirestore.resetForTests()
        // Both ids must be set before any manager is built, since the loaded helper passes this
        // setting in.
        appSetting = AppSetting(context).apply { businessId = "biz1"; branchId = "br1" }
        // the branch last numbered its customers yesterday, up to 57
        val yesterday = DateTimeUtils.getAbsoluteYesterdayDate().toYearMonthDayInt()
        // Numbering last ran on a day before today, so the first bill of today gets number 1, not
        // 58.
        db.collection(FirestorePath.pathBranch()).document("br1").set(Branch("Main", "biz1", 57, yesterday))
    }

    /** A BillManager of [userId] as a screen makes it, with its bill loaded. */
    private fun loaded(userId: String) = BillManager(context, UserRow(userId, User(name = userId)), appSetting).also { m ->
        answer<Unit> { done -> m.loadBillHolder { done(Unit) } }
    }

    @Test
    fun aNewBillTakesTheBranchsNextCustomerNumberOfTheDayAndAnOpenBillIsKept() {
        val first = loaded("u1").billHolder!!.billRow
        // Clearing the current bill id makes the next load start a new bill instead of reopening
        // the previous one.
        appSetting.billIdCurrent = null
        val second = loaded("u2").billHolder!!.billRow
        appSetting.billIdCurrent = null
        // With no current bill id, u1 still gets its first bill back, so the open bill is found by
        // its user.
        val again = loaded("u1").billHolder!!.billRow
        assertEquals(listOf("ลูกค้า 1", "ลูกค้า 2"), listOf(first.data.customer_name, second.data.customer_name))
        assertEquals(first.id, again.id)
        // Two numbers handed out today, 1 and 2, leave 3 as the next.
        assertEquals(3L, stored(FirestorePath.pathBranch(), "br1")["running_customer_number_next"])
    }

    @Test
    fun checkingOutPaysTheBillWithTheMonthsNextNumberAndDeductsStockAndIngredients() {
        val products = db.collection(FirestorePath.pathProduct("br1"))
        products.document("cola").set(Product(name = "Cola", price = 20.0, stock_count = 10.0))
        products.document("latte").set(Product(name = "Latte", price = 50.0, ingredients = arrayListOf(Product.Ingredient("milk", 0.2))))
        products.document("milk").set(Product(name = "Milk", stock_count = 4.0))
        // A paid bill numbered in an earlier month does not advance this month's numbers, which
        // still start at 00001.
        db.collection(FirestorePath.pathBill("br1")).document("old").set(Bill(bill_no = "RE20191200099", bill_state = BillState.paid))
        db.collection(FirestorePath.pathCustomer()).document("c1").set(mapOf("points" to 10.0))
        // The cashier mode is set before checkout reads appSetting.needCutIngredients().
        appSetting.branchCashierMode = CashierMode.bistro

        // the cashier rings the items up and syncs them
        val cashier = loaded("u1")
        val billId = cashier.billHolder!!.billRow.id!!
        fun item(productId: String, qty: Double, price: Double, product: Product) = BillItemRow(null, BillItem().apply {
            bill_id = billId; product_id = productId; this.qty = qty; this.price = price; amount = qty * price
            // The item carries the product's stock count and ingredients, which the stock and milk
            // deductions asserted below depend on.
            last_stock_count = product.stock_count; product_ingredients = product.ingredients
        })
        cashier.currentAddItem(item("cola", 2.0, 20.0, Product(stock_count = 10.0)))
        cashier.currentAddItem(item("latte", 3.0, 50.0, Product(ingredients = arrayListOf(Product.Ingredient("milk", 0.2)))))
        // Syncing writes the held items to the store, so the second manager can load them with the
        // bill.
        answer<Boolean> { done -> cashier.syncBill { changed, _ -> done(changed) } }

        // the checkout screen loads the same bill for the customer and pays it
        val checkout = loaded("u1")
        // Naming the customer on the reloaded bill is what credits the points checked below.
        checkout.billHolder!!.billRow.data.user_id_customer = "c1"
        val params = BillSubmitParams().apply { moneyReceive = 200.0; moneyIncome = 190.0; moneyChange = 10.0 }
        val paid = answer<BillRow> { checkout.checkOut(params, appSetting.needCutIngredients(), it) }

        val month = "RE${Date().toYearMonthInt()}"
        // The checkout manager reloaded the cashier's bill rather than opening a new one.
        assertEquals(billId, paid.id)
        assertEquals("${month}00001", paid.data.bill_no)
        val bill = stored(FirestorePath.pathBill("br1"), billId)
        assertEquals(listOf(BillState.paid.name, "${month}00001"), listOf(bill["bill_state"], bill["bill_no"]))
        val items = answer<ArrayList<BillItemRow>> { BillItemService("biz1", "br1").findAllByBillId(billId, it) }
        assertEquals(listOf(BillItemState.paid, BillItemState.paid), items.map { it.data.item_state })
        // Every item of the bill takes the paid state and the bill's own checkout time.
        assertEquals(listOf(paid.data.checkout_at, paid.data.checkout_at), items.map { it.data.checkout_at })
        // Cola: 10 - 2 sold = 8.
        assertEquals(8.0, stored(products.path, "cola")["stock_count"] as Double, 1e-9)
        // Milk: 3 lattes × 0.2 = 0.6 taken off 4, leaving 3.4.
        assertEquals(4.0 - 3 * 0.2, stored(products.path, "milk")["stock_count"] as Double, 1e-9)
        assertEquals(200.0, stored(FirestorePath.pathCustomer(), "c1")["points"] as Double, 1e-9)

        // A direct checkout of an empty bill with no items still draws the month's next number.
        val next = answer<BillRow> { BillService("biz1", "br1").checkOut(appSetting.billNoPrefix, BillRow(null, Bill()), arrayListOf(), false, it) }
        assertEquals("${month}00002", next.data.bill_no)
    }
}
