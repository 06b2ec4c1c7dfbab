/*
 * Opens a shift for seller u1 an hour back with 1000 opening money, adds three cash acts, deletes
 * the third, and checks that the remaining two come back in order. It then checks the cash income
 * BillService sums since the opening. Only bills created by u1, paid, in cash and checked out
 * after the opening count; each seeded 999 bill breaks exactly one of those rules. The last step
 * rebuilds the expected cash the drawer should hold.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.Bill
import com.dradalio.posmojo.firebase.pojo.ShiftSales
import com.dradalio.posmojo.firebase.pojo.ShiftSalesRow
import com.dradalio.posmojo.statics.BillState
import com.dradalio.posmojo.statics.PaymentMethod
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ShiftSalesServiceTest {

    @Before
    fun setUp() = FirebaseFirestore.resetForTests()

    @Test
    fun cashActsAreAddedAndRemovedAndTheExpectedCashCountsOnlyTheSellersPaidCashSinceOpening() {
        val service = ShiftSalesService("br1")
        val opened = Date(System.currentTimeMillis() - 3_600_000L)
        val shift = answer<ShiftSalesRow> {
            service.save(ShiftSalesRow(null, ShiftSales().apply { user_id_seller = "u1"; opened_at = opened; open_money = 1000.0 }), it)
        }
        // as ShiftSalesActActivity adds an act, and ShiftSalesActivity deletes one of those it loaded
        listOf("float" to 200.0, "ice" to -50.0, "fuel" to -30.0).forEach { (title, money) ->
            answer<Unit> { done -> service.addAct(shift.id!!, ShiftSales.ShiftAct(title, money, null)) { done(Unit) } }
        }
        // The open shift of u1 is read back with its acts in the order they were added.
        val loaded = answer<ShiftSalesRow?> { service.findByUserId("u1", it) }!!
        assertEquals(listOf(200.0, -50.0, -30.0), loaded.data.act_details!!.map { it.money })
        // The act to delete is taken from the loaded row, so deleting depends on that stored
        // entry.
        answer<Unit> { done -> service.deleteShiftAct(shift.id!!, loaded.data.act_details!![2]) { done(Unit) } }
        val open = answer<ShiftSalesRow?> { service.findByUserId("u1", it) }!!
        assertEquals(listOf("float", "ice"), open.data.act_details!!.map { it.title })

        val bills = FirebaseFirestore.getInstance().collection(FirestorePath.pathBill("br1"))
        fun bill(seller: String, income: Double, at: Date, method: PaymentMethod = PaymentMethod.cash, state: BillState = BillState.paid) =
            bills.document().set(Bill(user_id_creator = seller, money_income = income, checkout_at = at, payment_method = method, bill_state = state))
        val now = Date()
        bill("u1", 300.0, now)
        bill("u1", 120.5, now)
        // Another seller's cash bill, left out of u1's sum.
        bill("u2", 999.0, now)
        bill("u1", 999.0, now, method = PaymentMethod.qr_pay)
        bill("u1", 999.0, now, state = BillState.new_)
        // Checked out a minute before the shift opened, so left out.
        bill("u1", 999.0, Date(opened.time - 60_000L))
        val income = answer<Double> { BillService("biz1", "br1").getSumCashIncomeByUserId(open.data.opened_at!!, null, "u1", it) }
        // 300 + 120.5 = 420.5.
        assertEquals(420.5, income, 1e-9)
        // the sum ShiftSalesActivity shows: opening cash + cash income + acts
        val expected = open.data.open_money!! + income + open.data.act_details!!.sumOf { it.money!! }
        // 1000 + 420.5 + (200 - 50) = 1570.5.
        assertEquals(1570.5, expected, 1e-9)
    }
}
