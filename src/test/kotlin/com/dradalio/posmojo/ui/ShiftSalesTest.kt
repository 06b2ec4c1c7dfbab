/*
 * Follows a cash-drawer shift from the cashier's side and the manager's: opening with cash in the
 * drawer, cash moved in and out, sales during the shift, and the close against the expected cash.
 * Shift documents are read back from Firestore through shifts(). setUp turns shift sales on both
 * in the branch document and in Shop.appSetting before MainActivity starts, so the drawer offers
 * the shift screens. Sales go through ReportShop.sell, comeBack replays the lifecycle so the shift
 * screen shows fresh totals, and confirm presses the SweetAlert confirm button that saves ask for.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.posmojo.R
import com.dradalio.posmojo.Shop
import com.dradalio.posmojo.firebase.FirestorePath
import com.dradalio.posmojo.firebase.ShiftSalesService
import com.dradalio.posmojo.firebase.answer
import com.dradalio.posmojo.firebase.pojo.ShiftSales
import com.dradalio.posmojo.firebase.pojo.ShiftSalesRow
import com.dradalio.posmojo.statics.PaymentMethod
import com.dradalio.posmojo.ui.ReportShop.Line
import com.dradalio.posmojo.ui.ReportShop.laidOut
import com.dradalio.posmojo.ui.ReportShop.sell
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.QuerySnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.Date

/**
 * Amounts on screen are compared through money(), the branch currency's own formatting, so the
 * checks do not depend on which currency the branch uses.
 */
@RunWith(RobolectricTestRunner::class)
class ShiftSalesTest {

    /**
     * The cashier started in setUp; drawer intents are taken from it.
     */
    private lateinit var main: MainActivity

    /** The owner's shop with shift sales turned on in the branch settings, the cashier open. */
    @Before
    fun setUp() {
        Shop.reset()
        val intent = Shop.open()
        // Both the stored branch and the in-memory setting are switched on before the cashier
        // starts.
        Shop.db.collection(FirestorePath.pathBranch()).document(Shop.appSetting.branchId).update("shift_sales_enable", true)
        Shop.appSetting.branchShiftSalesEnable = true
        main = Shop.start<MainActivity>(intent).get()
    }

    private fun money(v: Double) = v.formatCurrencyWithSuffix(Shop.appSetting.branchCurrency)

    /**
     * Reads every shift document of the branch, blocking until the query answers.
     */
    private fun shifts() = answer<QuerySnapshot> { done ->
        Shop.db.collection(FirestorePath.pathShiftSales(Shop.appSetting.branchId)).get().addOnSuccessListener { done(it) }
    }.documents

    @Test
    fun theCashierOpensAShiftMovesCashAndClosesItAgainstTheExpectedCash() {
        val shiftCtl = Shop.start<ShiftSalesActivity>(Shop.drawer(main, R.id.nav_shift_sales))
        val shift = shiftCtl.get()
        // The label changes once a shift is open, as asserted further down.
        assertEquals("เปิดกะ", shift.findViewById<Button>(R.id.btn_open_shift).text.toString())

        // open with 1000 in the drawer
        shift.findViewById<Button>(R.id.btn_open_shift).performClick()
        val open = Shop.start<ShiftSalesOpenActivity>(shadowOf(shift).nextStartedActivity).get()
        open.findViewById<EditText>(R.id.v_open_money).setText("1000")
        open.findViewById<View>(R.id.btn_save).performClick()
        // The save asks for confirmation first, and only then is the shift stored.
        confirm()
        Shop.until { open.isFinishing }
        val stored = shifts().single()
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, stored["user_id_seller"])
        // The shift records its seller, the 1000 of opening cash and an open state.
        assertEquals(listOf(1000.0, false), listOf(stored["open_money"], stored["state_close"]))

        // a cash sale of 250 and a QR sale of 80 during the shift, then the shift screen again
        sell(listOf(Line("Coffee", 5.0, 50.0)))
        sell(listOf(Line("Tea", 2.0, 40.0)), PaymentMethod.qr_pay)
        comeBack(shiftCtl)
        assertEquals("ปิดกะ", shift.findViewById<Button>(R.id.btn_open_shift).text.toString())
        // Expected cash counts cash only: 1000 opening + 250 cash sales = 1250, with the 80 QR
        // sale left out.
        assertEquals(money(1250.0), shift.findViewById<TextView>(R.id.v_expect_money).text.toString())

        // 50 taken out of the drawer
        shift.findViewById<View>(R.id.btn_add_shift).performClick()
        val act = Shop.start<ShiftSalesActActivity>(shadowOf(shift).nextStartedActivity).get()
        // rdo_out makes the 50 a withdrawal, so it is summed as -50.
        act.findViewById<RadioButton>(R.id.rdo_out).isChecked = true
        act.findViewById<EditText>(R.id.v_money).setText("50")
        act.findViewById<EditText>(R.id.v_title).setText("ice")
        act.findViewById<View>(R.id.btn_save).performClick()
        Shop.until { act.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        comeBack(shiftCtl)
        assertEquals(money(-50.0), shift.findViewById<TextView>(R.id.v_act_details_sum).text.toString())
        // 1250 - 50 = 1200 expected.
        assertEquals(money(1200.0), shift.findViewById<TextView>(R.id.v_expect_money).text.toString())

        // counted 1190 at the close: 10 short
        shift.findViewById<Button>(R.id.btn_open_shift).performClick()
        val closeIntent = shadowOf(shift).nextStartedActivity
        val close = Shop.start<ShiftSalesCloseActivity>(closeIntent).get()
        assertEquals(money(1200.0), close.findViewById<TextView>(R.id.v_expect_money).text.toString())
        close.findViewById<EditText>(R.id.v_actual_money).setText("1190")
        // The difference follows the typed amount: 1190 counted - 1200 expected = -10.
        assertEquals(money(-10.0), close.findViewById<TextView>(R.id.v_diff_money).text.toString())
        close.findViewById<View>(R.id.btn_save).performClick()
        confirm()
        Shop.until { close.isFinishing }
        val closed = shifts().single()
        // income_money holds 250, the cash sales only, next to the closed state and the expected,
        // counted and difference figures.
        assertEquals(listOf(true, 1200.0, 1190.0, -10.0, 250.0),
            listOf(closed["state_close"], closed["expect_money"], closed["actual_money"], closed["diff_money"], closed["income_money"]))
        // The close screen's result is handed back to the shift screen here, which then finishes
        // with RESULT_OK.
        shadowOf(shift).receiveResult(closeIntent, shadowOf(close).resultCode, null)
        assertTrue(shift.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(shift).resultCode)
    }

    @Test
    fun emptyOrZeroAmountsAreRefusedAndNothingIsStored() {
        val shift = Shop.start<ShiftSalesActivity>(Shop.drawer(main, R.id.nav_shift_sales)).get()
        shift.findViewById<Button>(R.id.btn_open_shift).performClick()
        val open = Shop.start<ShiftSalesOpenActivity>(shadowOf(shift).nextStartedActivity).get()
        val openMoney = open.findViewById<EditText>(R.id.v_open_money)
        // The count must not grow below, which shows no confirmation was asked for refused input.
        val dialogs = ShadowDialog.getShownDialogs().size
        openMoney.setText("")
        open.findViewById<View>(R.id.btn_save).performClick()
        // An empty amount and a zero amount each set their own error on the field.
        assertEquals("ต้องใส่ข้อมูล", openMoney.error)
        openMoney.setText("0")
        open.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("ต้องมากกว่าศูนย์", openMoney.error)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)

        // an open shift: cash in/out needs a direction and an amount; the close needs the counted cash
        val row = answer<ShiftSalesRow> {
            ShiftSalesService(Shop.appSetting.branchId).save(ShiftSalesRow(null, ShiftSales().apply {
                user_id_seller = FirebaseAuth.getInstance().currentUser!!.uid; opened_at = Date(); open_money = 500.0
            }), it)
        }
        val act = Shop.start<ShiftSalesActActivity>(Intent(shift, ShiftSalesActActivity::class.java).putExtra("object_row", row)).get()
        act.findViewById<EditText>(R.id.v_money).setText("20")
        act.findViewById<View>(R.id.btn_save).performClick()
        // Without a direction chosen, the error goes on the in/out label rather than the amount.
        assertEquals("โปรดเลือก", act.findViewById<TextView>(R.id.v_in_out_info).error)
        act.findViewById<RadioButton>(R.id.rdo_in).isChecked = true
        act.findViewById<EditText>(R.id.v_money).setText("0")
        act.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("ต้องมากกว่า 0", act.findViewById<EditText>(R.id.v_money).error)
        Shop.idle()
        // A refused save leaves the screen open.
        assertTrue(!act.isFinishing)

        val close = Shop.start<ShiftSalesCloseActivity>(Intent(shift, ShiftSalesCloseActivity::class.java).putExtra("object_row", row)).get()
        // The close refuses an empty counted amount.
        close.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("ต้องใส่ข้อมูล", close.findViewById<EditText>(R.id.v_actual_money).error)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        val stored = shifts().single()
        // After every refusal the single shift is still open and holds no cash moves.
        assertEquals(listOf(false, emptyList<Any>()), listOf(stored["state_close"], stored["act_details"]))
    }

    @Test
    fun theManagerSeesEveryShiftNewestFirstAndOpensOnesDetails() {
        val service = ShiftSalesService(Shop.appSetting.branchId)
        // Times are offsets from now in milliseconds: the closed shift opened 86,400,000 ms (one
        // day) ago and the open one 3,600,000 ms (one hour) ago, so the open one is newer.
        val now = System.currentTimeMillis()
        answer<ShiftSalesRow> {
            service.save(ShiftSalesRow(null, ShiftSales().apply {
                seller_name = "Somchai"; user_id_seller = "u1"; opened_at = Date(now - 86_400_000L); closed_at = Date(now - 60_000_000L)
                // Closed shift totals: 1000 + 700 + 200 = 1900 expected, 1880 counted, a
                // difference of -20.
                open_money = 1000.0; income_money = 700.0; act_money = 200.0; expect_money = 1900.0; actual_money = 1880.0
                diff_money = -20.0; state_close = true; act_details = arrayListOf(ShiftSales.ShiftAct("change", 200.0, Date(now - 80_000_000L)))
            }), it)
        }
        answer<ShiftSalesRow> {
            service.save(ShiftSalesRow(null, ShiftSales().apply { seller_name = "Malee"; user_id_seller = "u2"; opened_at = Date(now - 3_600_000L); open_money = 300.0 }), it)
        }

        val managerIntent = Shop.drawer(main, R.id.nav_shift_sales_manager)
        assertEquals(ShiftSalesManagerActivity::class.java.name, managerIntent.component!!.className)
        val manager = Shop.start<ShiftSalesManagerActivity>(managerIntent).get()
        // laidOut gives the rendered rows in list order.
        val rows = laidOut(manager.findViewById(R.id.recycler_view))
        fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
        // Newest opening first: the shift opened an hour ago comes before the one from a day ago.
        assertEquals(listOf("Malee", "Somchai"), rows.map { text(it, R.id.v_seller_name) })
        // An open shift shows a not-closed label and "-" in place of a difference.
        assertEquals(listOf("ยังไม่ปิดกะ", "-"), listOf(text(rows[0], R.id.v_closed_at), text(rows[0], R.id.v_diff_money)))
        assertEquals(money(-20.0), text(rows[1], R.id.v_diff_money))

        // Clicking the closed shift starts its details screen.
        rows[1].performClick()
        val details = Shop.start<ShiftSalesDetailsActivity>(shadowOf(manager).nextStartedActivity).get()
        assertEquals(listOf(money(1000.0), money(700.0), money(200.0), money(1900.0)),
            listOf(R.id.v_open_money, R.id.v_income_amount, R.id.v_act_details_sum, R.id.v_expect_money).map { details.findViewById<TextView>(it).text.toString() })
        val acts = laidOut(details.findViewById(R.id.recycler_view))
        // Its single cash move is listed by title.
        assertEquals(listOf("change"), acts.map { it.findViewById<TextView>(R.id.v_title).text.toString() })
    }

    /** Clicks the confirm button of the SweetAlert the screen just showed. */
    private fun confirm() {
        // The button is found by the SweetAlert library's own id; draining the queue afterwards
        // lets the save it starts run.
        ShadowDialog.getLatestDialog().findViewById<View>(cn.pedant.SweetAlert.R.id.confirm_button).performClick()
        Shop.idle()
    }

    /** The user comes back to [ctl]'s screen from the one it started. */
    private fun comeBack(ctl: ActivityController<*>) {
        // Replays leaving and returning, so any refresh the screen does on its way back runs; the
        // visible cash-moves sum is then taken as the sign that the open shift has loaded.
        ctl.pause().stop().restart().resume()
        Shop.until { ctl.get().findViewById<View>(R.id.v_act_details_sum_wrapper).visibility == View.VISIBLE }
        Shop.idle()
    }
}
