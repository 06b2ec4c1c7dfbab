/*
 * Robolectric tests of the table-service tills, in the bistro and restaurant cashier modes. They
 * cover the bill header dialog, with its note, dining table and loyalty customer found by a
 * scanned code. They also cover restaurant orders, which are saved as sections and printed to a
 * network printer, and editing a line from the per-order list. Tables are added, checked for a
 * name and for repeats, and capped until Pro. A seated table then shows its bill and can be
 * cleared. Each test resets the shop and opens the till through `Till` in the mode it needs, then
 * waits with `Shop.until` for asynchronous loads before asserting.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import com.dradalio.libs.posprinterservice.PrinterConnectionType
import com.dradalio.posmojo.R
import com.dradalio.posmojo.Shop
import com.dradalio.posmojo.firebase.DiningTableService
import com.dradalio.posmojo.firebase.PointzUserService
import com.dradalio.posmojo.firebase.answer
import com.dradalio.posmojo.firebase.pojo.DiningTable
import com.dradalio.posmojo.firebase.pojo.DiningTableRow
import com.dradalio.posmojo.firebase.pojo.PointzUser
import com.dradalio.posmojo.firebase.pojo.PointzUserRow
import com.dradalio.posmojo.sqlite.AppDatabase
import com.dradalio.posmojo.sqlite.pojo.PosPrinter
import com.dradalio.posmojo.statics.CashierMode
import com.dradalio.base.toHmsInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import printer.EthernetPrinterStandIn
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RestaurantTest {

    @Before
    fun setUp() = Shop.reset()

    /**
     * Saves a table for the current business and branch and returns the stored row with its id.
     */
    private fun table(name: String): DiningTableRow = answer { done ->
        DiningTableService(Shop.appSetting.businessId, Shop.appSetting.branchId).save(DiningTableRow(null, DiningTable(name, "", Date()))) { done(it) }
    }

    private fun spinnerPick(spinner: Spinner, position: Int) {
        spinner.setSelection(position)
        // A Spinner dispatches a selection change during layout, so it is measured and laid out
        // after `setSelection`; the idle then runs the listener's work.
        spinner.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        spinner.layout(0, 0, 800, 100)
        Shop.idle()
    }

    @Test
    fun billHeaderTakesANoteATableAndALoyaltyCustomerByQr() {
        // Bistro mode shows the header dialog on a long press of the toolbar.
        val controller = Till.open { branchCashierMode = CashierMode.bistro }
        val main = controller.get()
        val t1 = table("T1")
        table("T2")
        // A loyalty member whose id is later scanned.
        val member = answer<PointzUserRow> { done ->
            PointzUserService().save(PointzUserRow(null, PointzUser("member-1", "Lek", null, "Lek", "lek@example.com", null, null, null, Date(), null))) { done(it) }
        }

        main.findViewById<View>(R.id.toolbar).performLongClick()
        Shop.idle()
        val dialog = Till.dialog()
        Till.field(dialog, R.id.v_desc).setText("by the window")
        dialog.findViewById<View>(R.id.btn_scan_qr_code_customer).performClick()
        val scan = Till.forResult(main, 9008)
        assertEquals(GeneralScannerActivity::class.java.name, scan.intent.component!!.className)
        // A scan result of "pz_" plus the member's id must fill the name field from that member.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("code", "pz_${member.id}"))
        Shop.until { Till.field(dialog, R.id.v_name).text.toString() == "Lek" }

        val spinner = dialog.findViewById<Spinner>(R.id.spn_table)
        Shop.until { spinner.adapter?.count == 4 } // take home, waiting, T1, T2
        // Position 2 is T1, after the two fixed entries.
        spinnerPick(spinner, 2)
        Till.ok(dialog)
        Shop.until { main.title == "Lek" }
        assertEquals("T1", main.findViewById<Toolbar>(R.id.toolbar).subtitle)
        val stored = Till.storedBill(Till.bill(main).id!!).data
        assertEquals(listOf<Any?>("Lek", "by the window", t1.id, "T1"),
                listOf(stored.customer_name, stored.bill_desc, stored.dining_table_id, stored.dining_table_name))
        // The scan links the bill to the member, not just the name.
        assertNotNull(stored.user_id_customer)

        // a new bill from the bill list cannot take the table an open bill holds
        main.findViewById<View>(R.id.toolbar).performClick()
        val request = Till.forResult(main, 9007)
        val bills = Shop.start<BillActivity>(request.intent).get()
        bills.findViewById<View>(R.id.btn_add).performClick()
        // Waits until the new-bill dialog shows with its default customer name, so the fields
        // below belong to the new bill.
        Shop.until { Till.dialog().isShowing && Till.field(Till.dialog(), R.id.v_name).text.toString().startsWith("ลูกค้า #") }
        val next = Till.dialog()
        val tables = next.findViewById<Spinner>(R.id.spn_table)
        Shop.until { tables.adapter?.count == 4 }
        spinnerPick(tables, 2)
        // T1 is held by the open bill, so picking it is refused with a toast.
        assertEquals("ไม่สามารถเลือกได้", Till.toast())
        spinnerPick(tables, 3)
        Till.ok(next)
        Shop.until { bills.isFinishing }
        // Hands the bill list's result back to the till, which then switches to the new bill.
        Till.returnTo(controller, request.intent, shadowOf(bills).resultIntent)
        Shop.until { Till.bill(controller.get()).data.customer_name != "Lek" }
        assertEquals("T2", controller.get().findViewById<Toolbar>(R.id.toolbar).subtitle)
    }

    @Test
    fun restaurantOrdersAreSavedBySectionAndPrintedToTheKitchen() {
        val printer = EthernetPrinterStandIn()
        try {
            val dao = AppDatabase.getAppDatabase(Shop.app).posPrinterDao()
            val kitchen = PosPrinter(name = "Kitchen", printMode = PosPrinter.PRINT_MODE_GRAPHIC, printerModel = PosPrinter.PRINTER_MODEL_GENERAL,
                    connectionType = PrinterConnectionType.ethernet, paperSize = 80, address = EthernetPrinterStandIn.ADDRESS,
                    printCopy = 1, commandCutPaper = PosPrinter.DEFAULT_COMMAND_CUT_PAPER, commandCashDrawer = PosPrinter.DEFAULT_COMMAND_CASH_DRAWER, active = true)
            Thread { dao.insertPrinter(kitchen) }.apply { start(); join() } // Room refuses the main thread
            val main = Till.open { branchCashierMode = CashierMode.restaurant }.get()
            // The till loads the inserted printer without blocking; ordering waits until its
            // single agent exists.
            Shop.until { main.printerAgents.size == 1 }
            fun button(id: Int) = main.findViewById<Button>(id)
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btn_wrapper_bistro).visibility)
            assertEquals(View.GONE, main.findViewById<View>(R.id.btn_scan_barcode).visibility)
            // With no lines, all three order buttons start disabled.
            assertEquals(listOf(false, false, false), listOf(button(R.id.btn_save_sub_bill).isEnabled, button(R.id.btn_print_sub_bill).isEnabled, button(R.id.btn_add_sub_bill).isEnabled))

            Till.tap(main, "Cola", "Fried Rice", "Cola")
            assertTrue(button(R.id.btn_save_sub_bill).isEnabled)
            assertFalse(button(R.id.btn_print_sub_bill).isEnabled) // an unsaved order does not go to the kitchen
            button(R.id.btn_save_sub_bill).performClick()
            Shop.until { button(R.id.btn_print_sub_bill).isEnabled }
            // Two Cola taps merge into one line of 2.
            assertEquals(setOf("Cola" to 2.0, "Fried Rice" to 1.0), Till.lines(Till.bill(main).id!!))
            Till.tap(main, "Iced Tea") // a saved order takes no more taps
            assertNull(Till.badge(main, "Iced Tea"))

            button(R.id.btn_print_sub_bill).performClick()
            // A tap on print makes one connection and sends data.
            Shop.until { printer.connectionCount == 1 && printer.received().isNotEmpty() }

            // a second order, begun in a later second than the first
            val firstTime = main.mBillManager.billHolder!!.currentSection().hmsTime
            // Stored lines are grouped by the section's second of day, so the second order must
            // begin in a later second or the two orders would share a group.
            Shop.until { Date().toHmsInt() != firstTime }
            button(R.id.btn_add_sub_bill).performClick()
            Shop.idle()
            val orders = main.findViewById<Spinner>(R.id.spn_section_selector)
            // The section picker then holds two entries, one per order.
            assertEquals(listOf("ออร์เดอร์  1/2", "ออร์เดอร์  2/2"), (0 until orders.adapter.count).map { orders.adapter.getItem(it) })
            // A new order starts empty, so no tile shows a count.
            assertNull(Till.badge(main, "Cola"))
            Till.tap(main, "Iced Tea")
            assertFalse(button(R.id.btn_add_sub_bill).isEnabled) // one unsaved order at a time
            button(R.id.btn_save_sub_bill).performClick()
            Shop.until { button(R.id.btn_print_sub_bill).isEnabled }
            val items = Till.storedItems(Till.bill(main).id!!)
            // Grouping stored items by section time must give exactly the two orders.
            assertEquals(setOf(setOf("Cola", "Fried Rice"), setOf("Iced Tea")),
                    items.groupBy { it.data.section_hms_time }.values.map { rows -> rows.map { it.data.product_name }.toSet() }.toSet())

            // a long press prints every order: both papers go out in one job
            val onePaper = printer.received().size
            printer.clear()
            button(R.id.btn_print_sub_bill).performLongClick()
            // A second connection carries more data than the single order sent earlier.
            Shop.until { printer.connectionCount == 2 && printer.received().size > onePaper }
        } finally {
            // Closed in `finally`, so a failed wait does not leave the printer open for other
            // tests.
            printer.close()
        }
    }

    @Test
    fun theLineListByOrderEditsALine() {
        val main = Till.open { branchCashierMode = CashierMode.restaurant }.get()
        Till.tap(main, "Cola", "Fried Rice")
        main.findViewById<Button>(R.id.btn_save_sub_bill).performClick()
        Shop.until { main.findViewById<Button>(R.id.btn_print_sub_bill).isEnabled }

        // no screen of the app starts this one: it opens as its manifest entry allows
        val controller = Shop.start<BillItemSectionActivity>(Intent(Shop.app, BillItemSectionActivity::class.java))
        val list = controller.get()
        // Three rows: one header for the order and its two lines.
        Shop.until { Till.rows(list).size == 3 }
        assertEquals("Order #1", Till.text(Till.rows(list)[0], R.id.header_title))
        // Only line rows have a name view, which tells them apart from the header.
        Till.rows(list).single { it.findViewById<View>(R.id.v_name) != null && Till.text(it, R.id.v_name) == "Cola" }.performClick()
        val dialog = Till.dialog()
        // Raises Cola from 1 to 2.
        dialog.findViewById<View>(R.id.btn_plus).performClick()
        Till.ok(dialog)
        assertTrue(Till.text(Till.rows(list)[0], R.id.header_amount).contains("80"))
        list.onBackPressed()
        Shop.until { list.isFinishing }
        // After going back, the stored bill holds the edited quantity.
        assertEquals(setOf("Cola" to 2.0, "Fried Rice" to 1.0), Till.lines(Till.bill(main).id!!))
    }

    @Test
    fun diningTablesAreAddedCheckedLimitedAndShowTheirBill() {
        val controller = Till.open { branchCashierMode = CashierMode.bistro }
        val main = controller.get()
        val nav = main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view)
        assertTrue(nav.menu.findItem(R.id.nav_dining_table).isVisible)
        main.onNavigationItemSelected(nav.menu.findItem(R.id.nav_dining_table))
        // The table list opens from the drawer item, which is visible in bistro mode.
        val screen = Shop.start<DiningTableActivity>(Till.started(main, DiningTableActivity::class.java))
        val tables = screen.get()

        // Adds one table through the input screen. If the input finishes, its result goes back to
        // the list; if it stays open with an error, a cancel is sent instead. Either way the input
        // screen is returned for checks.
        fun add(name: String): Activity {
            tables.findViewById<View>(R.id.btn_add).performClick()
            val request = Till.forResult(tables, 9003)
            val input = Shop.start<DiningTableInputActivity>(request.intent).get()
            input.findViewById<android.widget.EditText>(R.id.v_name).setText(name)
            input.findViewById<View>(R.id.btn_save).performClick()
            Shop.until { input.isFinishing || input.findViewById<android.widget.EditText>(R.id.v_name).error != null }
            if (input.isFinishing) {
                shadowOf(tables).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(input).resultIntent)
                Shop.idle()
            } else {
                shadowOf(tables).receiveResult(request.intent, Activity.RESULT_CANCELED, null) // the user backs out
            }
            return input
        }

        // A name of only spaces is refused.
        assertFalse(add("  ").isFinishing) // a name is needed
        assertTrue(add("T1").isFinishing)
        Shop.until { Till.rows(tables).size == 1 }
        // A repeated name sets an error on the field.
        assertEquals("ซ้ำ", (add("T1").findViewById<android.widget.EditText>(R.id.v_name).error).toString())
        listOf("T2", "T3", "T4", "T5").forEach { add(it) }
        Shop.until { Till.rows(tables).size == 5 }

        // a sixth table is for Pro only
        generateSequence { shadowOf(tables).nextStartedActivityForResult }.count()
        tables.findViewById<View>(R.id.btn_add).performClick()
        assertNull(shadowOf(tables).nextStartedActivityForResult)
        // Five tables is the limit before payment: the sixth tap starts nothing and shows a Pro
        // toast.
        assertTrue(Till.toast()!!.contains("Pro"))
        Shop.paid(main)
        assertTrue(add("T6").isFinishing)
        Shop.until { Till.rows(tables).size == 6 }
        tables.findViewById<View>(R.id.btn_back).performClick()
        // Going back after changes reports them through the result.
        assertTrue(shadowOf(tables).resultIntent.getBooleanExtra("save_change", false))

        // the till seats its bill at T3; the table list shows it and can clear the table
        main.findViewById<View>(R.id.toolbar).performLongClick()
        Shop.idle()
        val dialog = Till.dialog()
        val spinner = dialog.findViewById<Spinner>(R.id.spn_table)
        // Eight entries: the two fixed ones and the six tables.
        Shop.until { spinner.adapter?.count == 8 }
        // Looks T3 up by its text rather than by position.
        spinnerPick(spinner, (0 until spinner.adapter.count).first { (spinner.adapter.getItem(it) as com.dradalio.libs.MojoListAdapter.AdapterItem).text == "T3" })
        Till.ok(dialog)
        Shop.until { main.findViewById<Toolbar>(R.id.toolbar).subtitle == "T3" }

        main.onNavigationItemSelected(nav.menu.findItem(R.id.nav_dining_table))
        val seated = Shop.start<DiningTableActivity>(Till.started(main, DiningTableActivity::class.java)).get()
        Shop.until { Till.rows(seated).size == 6 }
        val t3 = Till.row(seated, "T3")
        // Only the seated table shows the bill card, with the bill's customer name.
        assertEquals(View.VISIBLE, t3.findViewById<View>(R.id.v_bill_detail_card).visibility)
        assertEquals(Till.bill(main).data.customer_name, Till.text(t3, R.id.v_bill_customer_name))
        assertEquals(View.GONE, Till.row(seated, "T1").findViewById<View>(R.id.v_bill_detail_card).visibility)
        t3.findViewById<View>(R.id.btn_reject_customer).performClick()
        Till.confirmSweet()
        // After the confirm, the bill moves from T3 to the waiting entry.
        Shop.until { Till.storedBill(Till.bill(main).id!!).data.dining_table_id == DiningTable.IdMain.wait_table.name }
    }
}
