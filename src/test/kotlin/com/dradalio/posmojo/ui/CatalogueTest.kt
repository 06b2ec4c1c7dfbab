/*
 * Drives the catalogue, promotion, purchase and address-book screens end to end under Robolectric,
 * checking both what each screen shows and what reaches the Firestore collections. Each test
 * reaches a list screen through its drawer item on the cashier. The private helpers click the
 * list's add button, start the input screen from the recorded Intent, fill it and save, then hand
 * the finished screen's result back so the list can refresh. Stored documents are read straight
 * from the store with stored. CSV import and export are driven by answering the document-picker
 * requests with temporary files. A child's result is only delivered once that child is finishing,
 * and fromDrawer and seedProduct open the cashier on first use so that one cashier serves a whole
 * test.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.posmojo.R
import com.dradalio.posmojo.Shop
import com.dradalio.posmojo.firebase.AddressBookService
import com.dradalio.posmojo.firebase.ExpenseService
import com.dradalio.posmojo.firebase.FirestorePath
import com.dradalio.posmojo.firebase.ProductService
import com.dradalio.posmojo.firebase.answer
import com.dradalio.posmojo.firebase.pojo.AddressBook
import com.dradalio.posmojo.firebase.pojo.AddressBookRow
import com.dradalio.posmojo.firebase.pojo.Category
import com.dradalio.posmojo.firebase.pojo.Expense
import com.dradalio.posmojo.firebase.pojo.ExpenseRow
import com.dradalio.posmojo.firebase.pojo.ItemUnit
import com.dradalio.posmojo.firebase.pojo.Product
import com.dradalio.posmojo.firebase.pojo.ProductRow
import com.dradalio.posmojo.firebase.pojo.Promotion
import com.dradalio.posmojo.firebase.pojo.StorageLocation
import com.dradalio.posmojo.statics.CashierMode
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {

    /**
     * Runs before each test, so every test starts from whatever Shop.reset() sets up.
     */
    @Before
    fun setUp() = Shop.reset()

    /**
     * Assigned by openCashier; fromDrawer and seedProduct only open the cashier when this is not
     * yet initialized.
     */
    private lateinit var main: MainActivity
    /**
     * Getters rather than stored values, so each read follows what Shop.appSetting holds at that
     * moment, including after reset.
     */
    private val branchId get() = Shop.appSetting.branchId
    private val businessId get() = Shop.appSetting.businessId

    private fun openCashier() {
        main = Shop.start<MainActivity>(Shop.open()).get()
    }

    /** Picks drawer item [navId] on the cashier and starts the screen it opens. */
    private fun <T : Activity> fromDrawer(navId: Int): T {
        // Opens the cashier lazily, since the drawer item is picked on it.
        if (!::main.isInitialized) openCashier()
        return Shop.start<T>(Shop.drawer(main, navId)).get()
    }

    /** Clicks [viewId] on [from] and starts the screen that click opened; returns it with its Intent. */
    private fun <T : Activity> clickOpens(from: Activity, viewId: Int): Pair<T, Intent> {
        from.findViewById<View>(viewId).performClick()
        // Robolectric records a started Activity instead of running it, so the Intent is taken
        // from the caller's record and the screen is then launched by hand.
        val intent = Shop.nextStarted(from)
        return Shop.start<T>(intent).get() to intent
    }

    /** Hands [child]'s result back to [caller], as the system does when the child finishes. */
    private fun returnResult(caller: Activity, request: Intent, child: Activity) {
        // The child's result only exists once it has called finish, so this waits for that before
        // reading resultCode and resultIntent from its shadow.
        Shop.until { child.isFinishing }
        shadowOf(caller).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        // Idling lets any work the caller posts from its result, such as reloading its rows, run
        // before the test looks at the list.
        Shop.idle()
    }

    /** Adds one row on list screen [list]: its add button, [fill] on the input screen, save. */
    private fun <I : Activity> add(list: Activity, fill: I.() -> Unit): I {
        // The request Intent is kept so the result goes back against the same Intent the list
        // started.
        val (input, request) = clickOpens<I>(list, R.id.btn_add)
        input.fill()
        input.findViewById<View>(R.id.btn_save).performClick()
        returnResult(list, request, input)
        return input
    }

    /** Taps save on [input] and waits until the form has been refused on [field]. */
    private fun refused(input: Activity, field: Int): CharSequence {
        input.findViewById<View>(R.id.btn_save).performClick()
        // The refusal may arrive after the click returns, so the error is polled for rather than
        // read at once.
        Shop.until { input.findViewById<EditText>(field).error != null }
        // A refused form must keep the input screen open.
        assertFalse(input.isFinishing)
        return input.findViewById<EditText>(field).error
    }

    /** Leaves [input] without saving; the list hears back as from the back button. */
    private fun leave(list: Activity, request: Intent, input: Activity) {
        // Finishing without setting a result leaves the Activity default, RESULT_CANCELED, which
        // is what the list then receives.
        input.finish()
        returnResult(list, request, input)
    }

    /** Taps the list's download button and answers the document picker with a file; returns what was written. */
    private fun exportCsv(list: Activity): String {
        list.findViewById<View>(R.id.btn_download).performClick()
        val request = shadowOf(list).nextStartedActivityForResult
        // Drains the same start from the plain started-activity record, so a later
        // nextStartedActivity check does not see the picker.
        shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // An empty file is created first so the app writes into a Uri that exists; its text after
        // idling is the whole export.
        val file = Shop.tempFile("export.csv").apply { createNewFile() }
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Shop.idle()
        return file.readText()
    }

    /**
     * Only sets the text, with no key events, so leading and trailing spaces reach the form
     * exactly as given.
     */
    private fun EditText.type(text: String) = setText(text)
    private fun Activity.field(id: Int): EditText = findViewById(id)

    /** The documents stored under [path], read through the store as [T]. */
    private inline fun <reified T> stored(path: String): List<T> = answer { done ->
        FirebaseFirestore.getInstance().collection(path).get().addOnSuccessListener { q -> done(q.map { it.toObject(T::class.java) }) }
    }

    /**
     * Measures and lays out the RecyclerView at a fixed 1080 by 1920 on every call, so rows bound
     * since the last pass exist as view holders for findViewHolderForAdapterPosition.
     */
    private fun list(a: Activity): RecyclerView = a.findViewById<RecyclerView>(R.id.recycler_view).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /** Opens a picker from [caller] (already started for result), taps its first row and hands the choice back. */
    private fun <P : Activity> pickFirst(caller: Activity, request: Intent): P {
        // The caller already recorded this request; starting it here is what actually runs the
        // picker.
        val picker = Shop.start<P>(request).get()
        // Rows load asynchronously, so this waits until the adapter has at least one item; a
        // missing adapter counts as zero.
        Shop.until { (list(picker).adapter?.itemCount ?: 0) > 0 }
        // The !! throws if row 0 has no laid-out view holder.
        list(picker).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        returnResult(caller, request, picker)
        return picker
    }

    /** Taps import on [screen], answers the document picker with a product file of [rows] and waits for its toast. */
    private fun importCsv(screen: Activity, rows: String) {
        // Takes the toast count beforehand, so the wait below only ends on a toast shown by this
        // import.
        val toasts = ShadowToast.shownToastCount()
        screen.findViewById<View>(R.id.btn_import).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // The file holds a title line, a header of eight columns, the given rows and a closing
        // marker row. [rows] must therefore end with a newline, because the marker is appended
        // directly after it. From the assertions below, the column order is name, image, barcode,
        // price, cost, unit, stock, category.
        val csv = Shop.tempFile("products.csv").apply { writeText("รายการสินค้า\nชื่อสินค้า,รูป,บาร์โค้ด,ราคา,ทุน,หน่วย,สต็อก,หมวด\n$rows- สิ้นสุดเอกสาร -,,\n") }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv)))
        Shop.until { ShadowToast.shownToastCount() > toasts }
        // Only the completion toast is accepted; any other message fails the import.
        assertEquals("Import เสร็จสิ้น", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Saves straight through ProductService and returns the saved row, whose id later tests
     * compare against. The price is twice the cost, for example cost 15 gives price 30.
     */
    private fun seedProduct(name: String, cost: Double, stock: Double?): ProductRow = answer { done ->
        if (!::main.isInitialized) openCashier()
        ProductService(businessId, branchId).save(ProductRow(null, Product(name = name, price = cost * 2, cost = cost, stock_count = stock))) { done(it) }
    }

    @Test
    fun productIsAddedFromTheDrawerWithPriceStockBarcodeAndImage() {
        val list = fromDrawer<ProductActivity>(R.id.nav_product)
        add<ProductInputActivity>(list) {
            // The barcode and the name are typed with surrounding spaces; the assertion below
            // expects both trimmed.
            field(R.id.v_barcode).type(" 8850001 ")
            field(R.id.v_name).type(" Latte ")
            field(R.id.v_price).type("45")
            field(R.id.v_cost).type("20")
            // A stock typed with a grouping comma, "1,250.5", must be stored as 1250.5.
            field(R.id.v_stock_count).type("1,250.5")
            // a photo from the camera
            findViewById<View>(R.id.v_image).performClick()
            // Tapping the image opens a source-choice dialog, and its camera entry starts an
            // ACTION_IMAGE_CAPTURE request.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.img_camera).performClick()
            val camera = shadowOf(this).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
            val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
            // Answers the camera the way ACTION_IMAGE_CAPTURE does without EXTRA_OUTPUT, with a
            // thumbnail Bitmap in the "data" extra.
            shadowOf(this).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
            // Waits until the form holds an image that is not the returned Bitmap object itself,
            // meaning the screen has produced its own from it.
            Shop.until { currentImage != null && currentImage !== photo }
        }

        val p = stored<Product>(FirestorePath.pathProduct(branchId)).single()
        assertEquals(listOf("Latte", "8850001", 45.0, 20.0, 1250.5), listOf(p.name, p.barcode, p.price, p.cost, p.stock_count))
        // image_url must be a file Uri whose file has content.
        assertTrue(File(Uri.parse(p.image_url).path!!).length() > 0)
        // After the result comes back, the list shows exactly the one new row.
        assertEquals(1, list.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    @Test
    fun productFormRefusesEmptyAndTakenNamesKeepsDigitBarcodesOnlyAndOffersPriceTiersOnlyWithPro() {
        // Seeds "Latte" so that the same name typed later counts as taken.
        seedProduct("Latte", 20.0, 5.0)
        val list = fromDrawer<ProductActivity>(R.id.nav_product)
        val (input, request) = clickOpens<ProductInputActivity>(list, R.id.btn_add)
        // without Pro the wholesale switch stays hidden even when the branch turns wholesale on
        assertEquals(View.GONE, input.findViewById<View>(R.id.sw_wholesale_enable).visibility)
        // An empty name is refused; only that an error appears is checked, not its text.
        refused(input, R.id.v_name)
        input.field(R.id.v_name).type("Latte")
        assertEquals("สินค้านี้มีในรายการแล้ว", refused(input, R.id.v_name).toString())
        leave(list, request, input)

        // with Pro (the store answered paid) and wholesale on: a tier suggested from the price
        Shop.paid(main)
        // Set after the first input screen was left, so the next input screen starts with Pro and
        // wholesale both on.
        Shop.appSetting.branchWholesaleEnable = true
        add<ProductInputActivity>(list) {
            field(R.id.v_name).type("Mocha")
            field(R.id.v_price).type("99")
            // "ABC-1" contains non-digits; the stored barcode is expected to be empty.
            field(R.id.v_barcode).type("ABC-1")
            findViewById<android.widget.CompoundButton>(R.id.sw_wholesale_enable).isChecked = true
            findViewById<View>(R.id.btn_add_price_quantity).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // the first tier suggested is qty 10; a price of 0 is refused, 95 taken
            assertEquals("10", dialog.findViewById<EditText>(R.id.v_qty).text.toString().substringBefore("."))
            dialog.findViewById<EditText>(R.id.v_price).setText("0")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // With a price of 0 the positive button leaves the dialog showing and adds no tier.
            assertTrue(dialog.isShowing)
            dialog.findViewById<EditText>(R.id.v_price).setText("95")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Only the tier with price 95 is added, so the wrapper holds one row.
            assertEquals(1, findViewById<android.view.ViewGroup>(R.id.v_price_quantity_wrapper).childCount)
        }
        val mocha = stored<Product>(FirestorePath.pathProduct(branchId)).single { it.name == "Mocha" }
        assertEquals("", mocha.barcode)
        assertTrue(mocha.wholesale_enable)
        assertEquals(listOf(10.0 to 95.0), mocha.price_q.map { it.qty to it.price })
        // The list now holds two rows, the seeded Latte and the new Mocha.
        assertEquals(2, list.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    @Test
    fun restaurantProductMadeOfIngredientsKeepsNoStockOfItsOwn() {
        // Beans cost 15 with stock 100; the cost feeds the ingredient total checked below.
        val beans = seedProduct("Beans", 15.0, 100.0)
        // Restaurant mode is set before the product list opens, so the input screen offers
        // ingredients.
        Shop.appSetting.branchCashierMode = CashierMode.restaurant
        val list = fromDrawer<ProductActivity>(R.id.nav_product)
        add<ProductInputActivity>(list) {
            field(R.id.v_name).type("Espresso")
            // A stock of 7 is typed here, yet the stored product must end up with no stock_count
            // at all.
            field(R.id.v_stock_count).type("7")
            findViewById<View>(R.id.btn_add_ingredient).performClick()
            val request = Shop.nextStarted(this)
            // The ingredient button opens the product list in picker mode, and its first row,
            // Beans, is chosen.
            assertEquals("picker", request.getStringExtra("activity_mode"))
            pickFirst<ProductActivity>(this, request)
            // Once an ingredient is present, the stock field is hidden.
            assertEquals(View.GONE, findViewById<View>(R.id.stock_count_layout).visibility)
            // tapping the ingredient's row sets how much of it goes in
            findViewById<android.view.ViewGroup>(R.id.v_ingredients_wrapper).getChildAt(0).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.v_qty).setText("2.5")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The title must show the ingredient cost, 2.5 units times Beans' cost of 15, which is
            // 37.5.
            assertTrue(findViewById<TextView>(R.id.v_ingredients_title).text.contains("37.5"))
        }
        val espresso = stored<Product>(FirestorePath.pathProduct(branchId)).single { it.name == "Espresso" }
        // The single ingredient refers to Beans by its saved id, with quantity 2.5.
        assertEquals(listOf(beans.id to 2.5), espresso.ingredients!!.map { it.product_id to it.qty })
        assertNull(espresso.stock_count)
    }

    @Test
    fun savingAProductOutsideRestaurantModeKeepsItsIngredients() {
        val beans = seedProduct("Beans", 15.0, 100.0)
        // The product is saved directly with one ingredient, and this test sets no restaurant mode
        // before editing it.
        val espresso = answer<ProductRow> { done ->
            ProductService(businessId, branchId).save(ProductRow(null, Product(name = "Espresso", price = 50.0, ingredients = arrayListOf(Product.Ingredient(beans.id, 2.5))))) { done(it) }
        }
        // Opens the edit screen for the existing row, passed in the "object_row" extra.
        val input = Shop.start<ProductInputActivity>(Intent(main, ProductInputActivity::class.java).putExtra("object_row", espresso)).get()
        input.findViewById<View>(R.id.btn_save).performClick()
        // A successful save finishes the screen, so this waits for that before reading the store.
        Shop.until { input.isFinishing }
        val stored = stored<Product>(FirestorePath.pathProduct(branchId)).single { it.name == "Espresso" }
        assertEquals(listOf(beans.id to 2.5), stored.ingredients!!.map { it.product_id to it.qty })
    }

    @Test
    fun csvFilePickedOnTheImportScreenAddsProductsWithNewCategoriesAndUnitsSkippingKnownNames() {
        // Seeds "Latte" so that the file's Latte row is a name that already exists.
        seedProduct("Latte", 20.0, 5.0)
        val list = fromDrawer<ProductActivity>(R.id.nav_product)
        // The import screen is reached from the product list's options menu.
        shadowOf(list).clickMenuItem(R.id.menu_import)
        val importIntent = Shop.nextStarted(list)
        val screen = Shop.start<ProductImportActivity>(importIntent).get()
        // Three rows: Green Tea and Cookie are new, and Latte is already known.
        importCsv(screen, "Green Tea,,8851,40,15,Cup,30,Drinks\nLatte,,8852,45,20,Cup,9,Drinks\nCookie,,,25,10,Piece,12,Snacks\n")

        val products = stored<Product>(FirestorePath.pathProduct(branchId)).associateBy { it.name }
        // Latte is not duplicated, so there are exactly three names.
        assertEquals(setOf("Latte", "Green Tea", "Cookie"), products.keys)
        val categories = stored<Category>(FirestorePath.pathCategory(businessId)).associate { it.name to it.id }
        val units = stored<ItemUnit>(FirestorePath.pathItemUnit(businessId)).associate { it.name to it.id }
        // Categories and units are created from the names in the file, once each, even though
        // Drinks and Cup appear in two rows.
        assertEquals(setOf("Drinks", "Snacks"), categories.keys)
        assertEquals(setOf("Cup", "Piece"), units.keys)
        val tea = products.getValue("Green Tea")
        assertEquals(listOf("8851", 40.0, 15.0, 30.0), listOf(tea.barcode, tea.price, tea.cost, tea.stock_count))
        // The new product refers to its category and unit by the ids of the documents just
        // created.
        assertEquals(listOf(categories["Drinks"], units["Cup"]), listOf(tea.category_id, tea.item_unit_id))
        // The seeded Latte is left as it was, still with cost 20.
        assertEquals(20.0, products.getValue("Latte").cost!!, 0.0)

        // a second file on the same screen adds only its own rows; a barcode already taken is skipped
        importCsv(screen, "Matcha,,8851,50,20,Cup,5,Drinks\nBrownie,,,30,12,Piece,8,Snacks\n")
        // Matcha's barcode 8851 already belongs to Green Tea, so only Brownie is added, making
        // four products.
        assertEquals(listOf("Brownie", "Cookie", "Green Tea", "Latte"), stored<Product>(FirestorePath.pathProduct(branchId)).mapNotNull { it.name }.sorted())
        // Drinks, Snacks, Cup and Piece already exist, so the second file creates no new
        // categories or units.
        assertEquals(listOf("Drinks", "Snacks"), stored<Category>(FirestorePath.pathCategory(businessId)).mapNotNull { it.name }.sorted())
        assertEquals(listOf("Cup", "Piece"), stored<ItemUnit>(FirestorePath.pathItemUnit(businessId)).mapNotNull { it.name }.sorted())

        screen.onBackPressed()
        // Going back from the import screen delivers its result to the list, which then shows all
        // four products.
        returnResult(list, importIntent, screen)
        assertEquals(4, list.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    @Test
    fun categoryIsAddedFromTheDrawerAndAnEmptyNameIsRefused() {
        val list = fromDrawer<CategoryActivity>(R.id.nav_category)
        val (empty, request) = clickOpens<CategoryInputActivity>(list, R.id.btn_add)
        // A form saved with an empty name is refused.
        refused(empty, R.id.v_name)
        leave(list, request, empty)
        // The name is typed with spaces and must be stored trimmed, as "Drinks", with id 1 as the
        // first category.
        add<CategoryInputActivity>(list) { field(R.id.v_name).type("  Drinks ") }
        val c = stored<Category>(FirestorePath.pathCategory(businessId)).single()
        assertEquals("Drinks" to 1, c.name to c.id)
        assertEquals(1, list.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    @Test
    fun itemUnitIsAddedFromTheDrawerAndATakenNameIsRefused() {
        val list = fromDrawer<ItemUnitActivity>(R.id.nav_item_unit)
        // The first save of "Cup" goes through and is stored.
        add<ItemUnitInputActivity>(list) { field(R.id.v_name).type("Cup") }
        assertEquals(listOf("Cup"), stored<ItemUnit>(FirestorePath.pathItemUnit(businessId)).map { it.name })
        val (again, _) = clickOpens<ItemUnitInputActivity>(list, R.id.btn_add)
        // " Cup " with spaces still counts as taken, so the duplicate check compares trimmed
        // names.
        again.field(R.id.v_name).type(" Cup ")
        assertEquals("ซ้ำ", refused(again, R.id.v_name).toString())
        // The refused save added nothing; only one unit is stored.
        assertEquals(1, stored<ItemUnit>(FirestorePath.pathItemUnit(businessId)).size)
    }

    @Test
    fun storageLocationIsAddedFromTheDrawer() {
        val list = fromDrawer<StorageLocationActivity>(R.id.nav_storage_location)
        add<StorageLocationInputActivity>(list) {
            field(R.id.v_name).type("Back room")
            field(R.id.v_desc).type("shelf 2")
        }
        val s = stored<StorageLocation>(FirestorePath.pathStorageLocation(branchId)).single()
        // Both the name and the description are stored as typed.
        assertEquals("Back room" to "shelf 2", s.name to s.desc)
        assertEquals(1, list.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    @Test
    fun promotionIsAddedFromTheDrawerAndASecondOneNeedsPro() {
        val list = fromDrawer<PromotionActivity>(R.id.nav_promotion)
        add<PromotionInputActivity>(list) {
            field(R.id.v_name).type("Spend 100 save 10")
            // Spinner position 1 is the money_discount type, checked against the stored promotion
            // below.
            findViewById<Spinner>(R.id.spn_promotion_type).setSelection(1) // money_discount
            field(R.id.v_volume_cause).type("100")
            field(R.id.v_volume_perform).type("10")
            // Each date field opens a DatePickerDialog; its positive button accepts the preset
            // date, and idling lets that date reach the field.
            for (date in listOf(R.id.v_start_at, R.id.v_end_at)) {
                findViewById<View>(date).performClick()
                (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
                Shop.idle()
            }
        }
        val p = stored<Promotion>(FirestorePath.pathPromotion(branchId)).single()
        // Spend at least 100 and get 10 off: volume_cause is 100 and volume_perform is 10.
        assertEquals(listOf("Spend 100 save 10", Promotion.PromotionType.money_discount, 100.0, 10.0),
            listOf(p.name, p.promotion_type, p.volume_cause, p.volume_perform))

        // without Pro only one promotion may exist
        list.findViewById<View>(R.id.btn_add).performClick()
        Shop.idle()
        // The second add starts no screen and instead shows a toast that mentions Pro.
        assertNull(shadowOf(list).nextStartedActivity)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Pro"))
    }

    @Test
    fun promotionOfAProductTypeIsRefusedWithoutItsProducts() {
        val list = fromDrawer<PromotionActivity>(R.id.nav_promotion)
        val (input, _) = clickOpens<PromotionInputActivity>(list, R.id.btn_add)
        input.field(R.id.v_name).type("Buy coffee get cookie")
        input.findViewById<Spinner>(R.id.spn_promotion_type).setSelection(7) // product_free_product_all
        for (date in listOf(R.id.v_start_at, R.id.v_end_at)) {
            input.findViewById<View>(date).performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
            Shop.idle()
        }
        input.findViewById<View>(R.id.btn_save).performClick()
        Shop.idle()
        // With no products chosen on either side, both product titles carry the error "empty".
        assertEquals("empty", input.findViewById<TextView>(R.id.product_cause_title).error?.toString())
        assertEquals("empty", input.findViewById<TextView>(R.id.product_perform_title).error?.toString())
        assertFalse(input.isFinishing)
        // The refused promotion is not saved.
        assertTrue(stored<Promotion>(FirestorePath.pathPromotion(branchId)).isEmpty())
    }

    @Test
    fun shopMenuEntryIsAddedAndExportedAsCsv() {
        openCashier()
        // This list is started by Intent straight from the cashier rather than through the drawer.
        val list = Shop.start<ShopMenuActivity>(Intent(main, ShopMenuActivity::class.java)).get()
        add<ShopMenuInputActivity>(list) {
            field(R.id.v_name).type("Noodle House")
            field(R.id.v_contact_name).type("Somchai")
            field(R.id.v_contact_phone_number).type("0812345678")
        }
        val csv = exportCsv(list)
        // At least one exported line must carry all three typed fields.
        assertTrue(csv, csv.lines().any { it.contains("Noodle House") && it.contains("Somchai") && it.contains("0812345678") })
    }

    @Test
    fun purchaseOfAProductFromASupplierRaisesStockAndAveragesCostAndTheMonthExportsAsCsv() {
        // Beans start at stock 10 with cost 20, the figures behind the stock and average-cost
        // checks below.
        val beans = seedProduct("Beans", 20.0, 10.0)
        // One address-book entry is stored so that the supplier picker has a first row.
        answer<AddressBookRow> { AddressBookService(businessId, branchId).save(AddressBookRow(null, AddressBook(name = "Bean Co", contact_name = "Nok")), it) }
        val list = fromDrawer<ExpenseActivity>(R.id.nav_expense)
        val (input, request) = clickOpens<ExpenseInputActivity>(list, R.id.btn_add)

        // without supplier and items the purchase is refused
        input.findViewById<View>(R.id.btn_save).performClick()
        Shop.idle()
        assertFalse(input.isFinishing)

        input.findViewById<View>(R.id.btn_address_book).performClick()
        val supplierPick = Shop.nextStarted(input)
        // Picking the only entry fills the supplier field with its name.
        pickFirst<AddressBookActivity>(input, supplierPick)
        assertEquals("Bean Co", input.findViewById<TextView>(R.id.v_address_book).text.toString())

        input.findViewById<View>(R.id.btn_add_item).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's item listener directly with the menu item whose id is 0; the product
        // picker then opens.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(0))
        // Choosing Beans in the picker opens the quantity and price dialog read next.
        pickFirst<ProductActivity>(input, Shop.nextStarted(input))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Ten units are bought, at the price of 25 typed below.
        dialog.findViewById<EditText>(R.id.v_qty).setText("10")
        // the price is cleared, then typed at the caret
        val price = dialog.findViewById<EditText>(R.id.v_price)
        price.setText("")
        price.text.insert(price.selectionStart, "25")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        input.findViewById<View>(R.id.btn_save).performClick()
        returnResult(list, request, input)

        val product = stored<Product>(FirestorePath.pathProduct(branchId)).single()
        // The stock rises from 10 to 20 after the 10 units are bought.
        assertEquals(20.0, product.stock_count!!, 0.0)
        assertEquals(23.0, product.cost!!, 0.0) // (10 x 20 + 10 x 25) / 20 = 22.5, rounded up
        val expense = stored<Expense>(FirestorePath.pathExpense(branchId)).single()
        // The amount is 10 times 25, which is 250, and the supplier's name is copied onto the
        // expense.
        assertEquals(listOf("Bean Co", 250.0), listOf(expense.address_book_name, expense.amount))
        // The single expense item refers back to Beans by its id.
        assertEquals(listOf(beans.id), expense.items.map { it.id_ref })

        // Waits until the list shows the new expense, so that the export has a row to write.
        Shop.until { list.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 1 }
        val csv = exportCsv(list)
        assertTrue(csv, csv.lines().any { it.contains("Bean Co") && it.contains("250") })
    }

    @Test
    fun purchaseThatBringsANegativeStockBackToZeroStoresThePurchasePriceAsCost() {
        // Beans start with a negative stock of minus 10.
        val beans = seedProduct("Beans", 20.0, -10.0)
        val item = Expense.ExpenseItem(beans.id, "Beans", Expense.ExpenseType.buy_product, 10.0, 25.0)
        // The purchase goes straight through ExpenseService: one buy_product item of 10 units at
        // 25, with an amount of 250.
        answer<ExpenseRow> { ExpenseService(businessId, branchId).save(ExpenseRow(null, Expense().apply { items = arrayListOf(item); amount = 250.0 }), arrayListOf(item), it) }
        val product = stored<Product>(FirestorePath.pathProduct(branchId)).single()
        // The stock goes from minus 10 to 0, and the cost becomes the purchase price 25 rather
        // than an average with the old cost of 20.
        assertEquals(listOf(0.0, 25.0), listOf(product.stock_count, product.cost))
    }

    @Test
    fun expenseTemplateIsAddedFromTheDrawerAndExportedAsCsv() {
        val list = fromDrawer<ExpenseTemplateActivity>(R.id.nav_expense_template)
        val (empty, request) = clickOpens<ExpenseTemplateInputActivity>(list, R.id.btn_add)
        // An empty name is refused before any template is saved.
        refused(empty, R.id.v_name)
        leave(list, request, empty)
        add<ExpenseTemplateInputActivity>(list) {
            field(R.id.v_name).type("Electricity")
            field(R.id.v_desc).type("monthly bill")
        }
        val csv = exportCsv(list)
        assertTrue(csv, csv.lines().any { it.contains("Electricity") && it.contains("monthly bill") })
    }

    @Test
    fun supplierIsAddedToTheAddressBookFromTheDrawerAndExportedAsCsv() {
        val list = fromDrawer<AddressBookActivity>(R.id.nav_address_book)
        val (empty, request) = clickOpens<AddressBookInputActivity>(list, R.id.btn_add)
        empty.field(R.id.v_name).type("Bean Co")
        // A name alone is refused; the contact name is also required.
        refused(empty, R.id.v_contact_name)
        leave(list, request, empty)
        add<AddressBookInputActivity>(list) {
            field(R.id.v_name).type("Bean Co")
            field(R.id.v_contact_name).type("Nok")
            field(R.id.v_contact_phone_number).type("021234567")
        }
        // The supplier is stored under the business path, not the branch path.
        assertEquals(listOf("Bean Co"), stored<AddressBook>(FirestorePath.pathAddressBook(businessId)).map { it.name })
        val csv = exportCsv(list)
        assertTrue(csv, csv.lines().any { it.contains("Bean Co") && it.contains("Nok") && it.contains("021234567") })
    }
}
