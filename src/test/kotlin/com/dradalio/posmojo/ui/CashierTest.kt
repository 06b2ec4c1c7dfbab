/*
 * Robolectric tests that drive the cashier screen, MainActivity, through its own views, dialogs
 * and menu, and check both what it shows and what its Firebase-backed services have stored. The
 * Till object seeds two categories and three products through the services and then starts
 * MainActivity, so the first load already finds the catalogue. Its helpers lay out recycler views
 * to read their rows and use Shop.idle or Shop.until to let asynchronous work settle. Child
 * screens are started by hand from the Intent the cashier records, and their results are fed back
 * through returnTo. Each test begins from Shop.reset and changes shared state only through
 * Shop.appSetting.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.posmojo.R
import com.dradalio.posmojo.Shop
import com.dradalio.posmojo.firebase.BillItemService
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.CategoryService
import com.dradalio.posmojo.firebase.ProductService
import com.dradalio.posmojo.firebase.answer
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.BillRow
import com.dradalio.posmojo.firebase.pojo.Category
import com.dradalio.posmojo.firebase.pojo.CategoryRow
import com.dradalio.posmojo.firebase.pojo.Product
import com.dradalio.posmojo.firebase.pojo.ProductRow
import com.dradalio.posmojo.service.AppSetting
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What the cashier screens share: a shop with a small catalogue, the pad, dialogs and returns from child screens. */
object Till {

    /** Opens the shop, lets [settings] set the branch, seeds the catalogue through its services and opens the cashier. */
    fun open(settings: AppSetting.() -> Unit = {}): ActivityController<MainActivity> {
        // The settings lambda is applied before the services are built, so businessId and branchId
        // come from whatever it set.
        val intent = Shop.open()
        val setting = Shop.appSetting.apply(settings)
        val categories = CategoryService(setting.businessId)
        // answer waits for the save callback; the product category_id values 1 and 2 rely on
        // Drinks and Food being saved in this order, as the category filters in the first test
        // show.
        answer<CategoryRow> { categories.save(CategoryRow(null, Category(name = "Drinks")), it) }
        answer<CategoryRow> { categories.save(CategoryRow(null, Category(name = "Food")), it) }
        val products = ProductService(setting.businessId, setting.branchId)
        // Only Cola carries a stock_count (3), so the stock tests can use Iced Tea as a product
        // whose stock view stays hidden.
        answer<ProductRow> { products.save(ProductRow(null, Product(name = "Cola", price = 20.0, cost = 12.0, barcode = "885001", category_id = 1, stock_count = 3.0)), it) }
        answer<ProductRow> { products.save(ProductRow(null, Product(name = "Iced Tea", price = 15.0, cost = 5.0, barcode = "885002", category_id = 1)), it) }
        answer<ProductRow> { products.save(ProductRow(null, Product(name = "Fried Rice", price = 40.0, cost = 25.0, barcode = "885777", category_id = 2)), it) }
        val main = Shop.start<MainActivity>(intent)
        // Waits until the pad lists all three products, so no test starts before the first
        // catalogue load.
        Shop.until { names(main.get()).size == 3 }
        return main
    }

    /**
     * Gives the list an exact 1080 by 4000 pixel size so the adapter binds its rows; only rows
     * that fit in that height become children and are returned.
     */
    fun laidOut(recycler: RecyclerView): List<View> {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 4000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    fun rows(a: Activity, list: Int = R.id.recycler_view) = laidOut(a.findViewById(list))
    /**
     * Matches by name prefix, and single throws on no match or on more than one, so each name must
     * pick out a single row.
     */
    fun row(a: Activity, name: String, list: Int = R.id.recycler_view) = rows(a, list).single { text(it, R.id.v_name).startsWith(name) }
    fun names(main: MainActivity) = rows(main, R.id.recycler_view_product).map { text(it, R.id.v_name) }
    fun product(main: MainActivity, name: String) = row(main, name, R.id.recycler_view_product)
    /**
     * Idles after every tap so each bill update lands before the next tap reads the pad.
     */
    fun tap(main: MainActivity, vararg names: String) = names.forEach { product(main, it).performClick(); Shop.idle() }
    /**
     * Returns null while the badge is hidden, which the tests read as the product having no line
     * on the bill; otherwise the text is like "x 2".
     */
    fun badge(main: MainActivity, name: String) = product(main, name).findViewById<TextView>(R.id.v_qty).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
    fun category(main: MainActivity, name: String) = laidOut(main.findViewById(R.id.recycler_view_category))
            .single { text(it, R.id.v_name_category) == name }.performClick()

    /**
     * Throws if the cashier has no bill loaded yet.
     */
    fun bill(main: MainActivity) = main.mBillManager.billHolder!!.billRow
    /**
     * Blocks until the service answers, and throws if no bill has that id.
     */
    fun storedBill(id: String): BillRow = answer { done -> BillService(Shop.appSetting.businessId, Shop.appSetting.branchId).findById(id) { done(it!!) } }
    fun storedItems(billId: String): List<BillItemRow> =
            answer { done -> BillItemService(Shop.appSetting.businessId, Shop.appSetting.branchId).findAllByBillId(billId) { done(it) } }
    /**
     * A set of name and quantity pairs, so line order is ignored: two lines for Cola and Fried
     * Rice compare equal to setOf("Cola" to 2.0, "Fried Rice" to 1.0).
     */
    fun lines(billId: String) = storedItems(billId).map { it.data.product_name to it.data.qty }.toSet()

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun field(d: Dialog, id: Int) = d.findViewById<TextInputEditText>(id)
    fun ok(d: AlertDialog) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Shop.idle() }
    /**
     * Clicks the confirm button of the latest SweetAlert dialog, then idles.
     */
    fun confirmSweet() { ShadowDialog.getLatestDialog().findViewById<Button>(cn.pedant.SweetAlert.R.id.confirm_button).performClick(); Shop.idle() }
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The Intent of the next [type] screen started (the record is the app's, not [a]'s alone: older starts are passed over). */
    fun started(a: Activity, type: Class<*>): Intent {
        var found: Intent? = null
        Shop.until {
            // Each poll drains the queue of started screens; entries of other types are consumed
            // and dropped, and the first match is kept.
            generateSequence { shadowOf(a).nextStartedActivity }.forEach { if (found == null && it.component?.className == type.name) found = it }
            found != null
        }
        return found!!
    }

    /** The screen [a] started for [code], once the bill sync before it is done. */
    fun forResult(a: Activity, code: Int): org.robolectric.shadows.ShadowActivity.IntentForResult {
        var found: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        Shop.until {
            // Drains the queue like started, but a later entry with the same code replaces an
            // earlier one.
            generateSequence { shadowOf(a).nextStartedActivityForResult }.forEach {
                if (it.requestCode == code) found = it
            }
            found != null
        }
        return found!!
    }

    /** The user leaves [caller] for the screen it started, which hands [result] back, then comes back to it. */
    fun <T : Activity> returnTo(caller: ActivityController<T>, request: Intent, result: Intent?, code: Int = Activity.RESULT_OK) {
        // Pause, stop and restart stand for leaving the screen, and the result arrives before
        // resume, the order Android uses when a screen comes back.
        caller.pause().stop()
        caller.restart()
        shadowOf(caller.get()).receiveResult(request, code, result)
        caller.resume()
        Shop.idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class CashierTest {

    /**
     * Clears Shop's shared state, which Till.open then changes through appSetting.
     */
    @Before
    fun setUp() = Shop.reset()

    @Test
    fun sellFromTheProductPadByCategorySearchAndTap() {
        val main = Till.open().get()
        // Drinks holds category_id 1, so it lists Cola and Iced Tea.
        Till.category(main, "Drinks")
        assertEquals(listOf("Cola", "Iced Tea"), Till.names(main))
        Till.category(main, "Food")
        assertEquals(listOf("Fried Rice"), Till.names(main))
        // Selecting all again makes the search start from the whole catalogue.
        Till.category(main, main.getString(R.string.all))

        val search = main.findViewById<SearchView>(R.id.v_search)
        // The lower-case query still finds Iced Tea.
        search.setQuery("tea", false)
        assertEquals(listOf("Iced Tea"), Till.names(main))
        search.setQuery("885777", false) // no name holds it: the barcode finds it
        assertEquals(listOf("Fried Rice"), Till.names(main))
        search.setQuery("", false)

        // The bill comes to 2 x 20 + 40 = 80, which the amount view must show.
        Till.tap(main, "Cola", "Cola", "Fried Rice")
        assertEquals("x 2", Till.badge(main, "Cola"))
        assertNull(Till.badge(main, "Iced Tea"))
        // The ordered filter lists only products that have a line on the bill.
        Till.category(main, main.getString(R.string.ordered))
        assertEquals(listOf("Cola", "Fried Rice"), Till.names(main))
        assertTrue(main.findViewById<TextView>(R.id.v_amount).text.contains("80"))
        assertTrue(main.findViewById<TextView>(R.id.v_bill_summary).text.startsWith("2 "))

        // the next screen syncs the bill first: the store then holds its lines
        main.findViewById<View>(R.id.toolbar).performClick()
        // Request code 9007 opens BillActivity; the stored bill counts 2 + 1 = 3 units and 80 in
        // money.
        assertEquals(BillActivity::class.java.name, Till.forResult(main, 9007).intent.component!!.className)
        assertEquals(setOf("Cola" to 2.0, "Fried Rice" to 1.0), Till.lines(Till.bill(main).id!!))
        val stored = Till.storedBill(Till.bill(main).id!!).data
        assertEquals(listOf(80.0, 3.0), listOf(stored.money_amount, stored.qty))
    }

    @Test
    fun stockIsShownOnlyToProAndATapBeyondStockIsRefused() {
        // Turning stock on for the branch is not enough: the stock view stays hidden until the
        // shop is paid.
        val main = Till.open { branchShowStockCashierEnable = true }.get()
        fun stock() = Till.product(main, "Cola").findViewById<TextView>(R.id.v_stock_count)
        assertEquals(View.GONE, stock().visibility) // not Pro: no stock shown

        // Selecting the category again rebinds the rows, so they pick up the paid state.
        Shop.paid(main)
        Till.category(main, main.getString(R.string.all))
        assertEquals(View.VISIBLE, stock().visibility)
        assertEquals("3", stock().text.toString())
        assertEquals(View.GONE, Till.product(main, "Iced Tea").findViewById<View>(R.id.v_stock_count).visibility)

        // Three taps use up Cola's stock of 3; the fourth is refused with the checked toast, and
        // the badge and bill quantity stay at 3.
        Till.tap(main, "Cola", "Cola", "Cola")
        assertEquals("0", stock().text.toString())
        Till.tap(main, "Cola")
        assertEquals("สินค้าไม่เพียงพอ", Till.toast())
        assertEquals("x 3", Till.badge(main, "Cola"))
        assertEquals(3.0, Till.bill(main).data.qty!!, 0.0)
    }

    @Test
    fun quickSaleAddsATypedAmountAsAGeneralProduct() {
        // With 70 percent of cost, a 47 sale gets a default cost of 0.7 x 47 = 32.9, which is
        // shown as 33.
        val controller = Till.open { branchPercentOfCost = 70 }
        val main = controller.get()
        val item = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_num_pad)
        assertFalse(item.isVisible) // quick sale is off for the branch
        // The new setting only shows in the menu after the activity is paused and resumed.
        Shop.appSetting.branchNumPadEnable = true
        controller.pause().resume()
        assertTrue(item.isVisible)
        main.onOptionsItemSelected(item)
        Shop.idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.v_pad) is NumPadFragment)

        fun key(id: Int) = main.findViewById<View>(id).performClick()
        fun summary() = main.findViewById<TextView>(R.id.v_keypad_summary).text.toString()
        key(R.id.v_keypad_add) // nothing to add to yet: refused
        assertEquals("0", summary())
        // The keys give 3, 5, +, then 1, 2, because the second plus is ignored, so the summary
        // reads "35+12" and the input shows 35 + 12 = 47.
        listOf(R.id.v_keypad_3, R.id.v_keypad_5, R.id.v_keypad_add, R.id.v_keypad_add, R.id.v_keypad_1, R.id.v_keypad_2).forEach { key(it) }
        assertEquals("35+12", summary()) // a second plus in a row is refused
        assertTrue(main.findViewById<TextView>(R.id.v_input).text.contains("47"))

        key(R.id.v_keypad_add_item)
        val dialog = Till.dialog()
        assertEquals(main.getString(R.string.general_product), Till.field(dialog, R.id.v_name).text.toString())
        assertEquals(33.0, Till.field(dialog, R.id.v_cost).text.toString().toDouble(), 0.0) // 70% of 47, rounded up
        // With the cost left empty, OK keeps the dialog open.
        Till.field(dialog, R.id.v_cost).setText("")
        Till.ok(dialog) // a general product needs its cost
        assertTrue(dialog.isShowing)
        Till.field(dialog, R.id.v_cost).setText("30")
        Till.ok(dialog)
        assertFalse(dialog.isShowing)
        assertEquals("0", summary())

        // The quick-sale line has no product_id; its price and amount are the typed 47, and its
        // cost is the 30 entered.
        val line = main.mBillManager.billHolder!!.billItemRows.single()
        assertEquals(listOf<Any?>(main.getString(R.string.general_product), null, 47.0, 47.0, 30.0),
                listOf(line.data.product_name, line.data.product_id, line.data.price, line.data.amount, line.data.cost))
        assertEquals(47.0, Till.bill(main).data.money_amount!!, 0.0)

        // one decimal point an amount, with two digits after it at most
        listOf(R.id.v_keypad_1, R.id.v_keypad_point, R.id.v_keypad_point, R.id.v_keypad_2, R.id.v_keypad_5, R.id.v_keypad_5).forEach { key(it) }
        assertEquals("1.25", summary())
    }

    @Test
    fun aLoneDecimalPointInALineEditCountsAsZero() {
        val main = Till.open().get()
        Till.tap(main, "Cola")
        Till.product(main, "Cola").performLongClick()
        val dialog = Till.dialog()
        // Both fields hold only a point, which counts as 0, so plus raises the quantity from 0 to
        // 1.
        Till.field(dialog, R.id.v_price).setText(".")
        Till.field(dialog, R.id.v_qty).setText(".")
        dialog.findViewById<View>(R.id.btn_plus).performClick()
        assertEquals("1", Till.field(dialog, R.id.v_qty).text.toString())
    }

    @Test
    fun billLinesAreEditedDeletedUndoneAndCleared() {
        val controller = Till.open()
        val main = controller.get()
        Till.tap(main, "Cola", "Fried Rice", "Iced Tea")
        // Undo removes the most recent line, Iced Tea.
        main.findViewById<View>(R.id.btn_undo).performClick()
        Shop.idle()
        assertNull(Till.badge(main, "Iced Tea"))

        // long press edits the product's line: more than in stock is refused, up to the stock is taken
        Till.product(main, "Cola").performLongClick()
        var dialog = Till.dialog()
        // Three pluses take Cola from 1 to 4, more than its stock of 3, so OK is refused and the
        // line stays at 1.
        dialog.findViewById<View>(R.id.btn_plus).performClick()
        dialog.findViewById<View>(R.id.btn_plus).performClick()
        dialog.findViewById<View>(R.id.btn_plus).performClick()
        Till.ok(dialog)
        assertEquals("จำนวนสินค้าไม่เพียงพอ", Till.toast())
        assertEquals("x 1", Till.badge(main, "Cola"))
        Till.product(main, "Cola").performLongClick()
        dialog = Till.dialog()
        Till.field(dialog, R.id.v_qty).setText("3")
        Till.ok(dialog)
        assertEquals("x 3", Till.badge(main, "Cola"))
        // After undo the bill holds 3 x 20 for Cola plus 40 for Fried Rice, which is 100.
        assertEquals(100.0, Till.bill(main).data.money_amount!!, 0.0)

        // the bill's line list: a tap edits a line; back syncs and tells the cashier to reload
        main.findViewById<View>(R.id.v_bill_summary).performClick()
        // Request code 9013 starts the bill's line list, which the test launches itself from the
        // recorded Intent.
        val request = Till.forResult(main, 9013)
        val items = Shop.start<BillItemActivity>(request.intent)
        Till.row(items.get(), "Fried Rice").performClick()
        dialog = Till.dialog()
        // Fried Rice has quantity 1, so minus brings it to 0 and OK removes the line.
        dialog.findViewById<View>(R.id.btn_minus).performClick() // to 0: the line goes
        Till.ok(dialog)
        assertEquals(listOf("Cola"), Till.rows(items.get()).map { Till.text(it, R.id.v_name) })
        Till.row(items.get(), "Cola").performClick()
        Till.dialog().findViewById<View>(R.id.btn_delete).performClick()
        Shop.idle()
        assertTrue(Till.rows(items.get()).isEmpty())
        // Going back finishes the list with save_change set and syncs the now empty bill to the
        // store.
        items.get().onBackPressed()
        Shop.until { items.get().isFinishing }
        val result = shadowOf(items.get()).resultIntent
        assertTrue(result.getBooleanExtra("save_change", false))
        assertTrue(Till.lines(Till.bill(main).id!!).isEmpty())

        // Coming back with save_change makes the cashier reload, so the Cola badge is gone.
        Till.returnTo(controller, request.intent, result)
        val reloaded = controller.get()
        assertNull(Till.badge(reloaded, "Cola"))
        Till.tap(reloaded, "Cola", "Fried Rice")
        reloaded.findViewById<View>(R.id.v_bill_summary).performClick() // the line list syncs the bill first
        // Waiting for the start request means the sync before it is done, so the store holds both
        // lines.
        Till.forResult(reloaded, 9013)
        assertEquals(2, Till.lines(Till.bill(reloaded).id!!).size)
        // Sweeping the bill clears it: the amount drops to 0, the badge hides and the stored lines
        // go.
        reloaded.onOptionsItemSelected(reloaded.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_delete_sweep))
        Shop.idle()
        assertEquals(0.0, Till.bill(reloaded).data.money_amount!!, 0.0)
        assertNull(Till.badge(reloaded, "Cola"))
        assertTrue(Till.lines(Till.bill(reloaded).id!!).isEmpty())
    }

    @Test
    fun billsAreParkedNewOnesOpenedAndSwitchedBetween() {
        val controller = Till.open()
        val main = controller.get()
        Till.tap(main, "Cola")
        // The first bill's id and customer name are kept to check the switch back later.
        val first = Till.bill(main)

        // new bill from the pad: the parked one keeps its line in the store
        main.findViewById<View>(R.id.btn_add_customer).performClick()
        Shop.idle()
        val dialog = Till.dialog()
        // The dialog offers a default customer name with the checked prefix, and OK opens a bill
        // under that name.
        val newName = Till.field(dialog, R.id.v_name).text.toString()
        assertTrue(newName, newName.startsWith("ลูกค้า #"))
        Till.ok(dialog)
        // Waits until the holder points at the new bill, whose title is the new name.
        Shop.until { Till.bill(main).id != first.id }
        assertEquals(newName, main.title)
        assertNull(Till.badge(main, "Cola"))
        assertEquals(setOf("Cola" to 1.0), Till.lines(first.id!!))
        // The new bill gets its own line, so the bill list has two open bills to show.
        Till.tap(main, "Fried Rice")

        // the bill list shows both open bills; tapping one's picture brings it back to the till
        main.findViewById<View>(R.id.toolbar).performClick()
        val request = Till.forResult(main, 9007)
        val bills = Shop.start<BillActivity>(request.intent)
        Shop.until { Till.rows(bills.get()).size == 2 }
        // Tapping the first bill's picture finishes the list with save_change set.
        Till.row(bills.get(), first.data.customer_name!!).findViewById<View>(R.id.v_image).performClick()
        Shop.idle()
        val result = shadowOf(bills.get()).resultIntent
        assertTrue(result.getBooleanExtra("save_change", false))
        Till.returnTo(controller, request.intent, result)
        // After the return, the cashier switches back to the first bill: its title is restored,
        // Cola shows x 1, and Fried Rice, which is on the other bill, has no badge.
        Shop.until { Till.bill(controller.get()).id == first.id }
        assertEquals(first.data.customer_name, controller.get().title)
        assertEquals("x 1", Till.badge(controller.get(), "Cola"))
        assertNull(Till.badge(controller.get(), "Fried Rice"))
    }
}
