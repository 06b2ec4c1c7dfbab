/*
 * Runs the cashier's check-out flow under Robolectric. Products are written to the store and
 * tapped on the cashier's product pad, then the check-out screen is started from the recorded
 * for-result Intent. Tests then move through the pay fragments placed in R.id.container (cash,
 * PromptPay QR, and a gateway QR that is polled). They check the screen text, the spoken amounts,
 * the result handed back and the stored bill and product documents. Printing tests add a network
 * printer row to the local database before the cashier starts and compare, as hex, the bytes the
 * printer object has read. Tests that change the default time zone rely on tearDown to restore it.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.dradalio.posmojo.R
import com.dradalio.posmojo.Shop
import com.dradalio.posmojo.firebase.FirestorePath
import com.dradalio.posmojo.firebase.pojo.LugentPayConfig
import com.dradalio.posmojo.firebase.pojo.Product
import com.dradalio.posmojo.firebase.pojo.Promotion
import com.dradalio.posmojo.firebase.pojo.PromptPayConfig
import com.dradalio.posmojo.firebase.stored
import com.dradalio.posmojo.statics.PaymentMethod
import com.dradalio.posmojo.statics.QrPayType
import lugentpay.LugentPayGatewayStandIn
import org.junit.After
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CheckoutTest {

    /**
     * Captured when the test instance is built, before any test changes it. TimeZone's default is
     * JVM-wide, so tearDown puts it back to keep it from leaking into later tests.
     */
    private val zone = TimeZone.getDefault()
    private val branch get() = Shop.appSetting.branchId

    @Before
    fun setUp() = Shop.reset()

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    /** Opens the shop with [products] on its pad and starts the cashier. */
    private fun cashier(vararg products: Pair<String, Product>, before: () -> Unit = {}): MainActivity {
        // Shop.open() runs first, then before(), then the product writes. Settings changed in
        // before() and the products are therefore all in place when MainActivity starts.
        val intent = Shop.open()
        before()
        // Each product is stored under the given document id, which tests use to read it back, for
        // example "cola".
        products.forEach { (id, p) -> Shop.db.collection(FirestorePath.pathProduct(branch)).document(id).set(p) }
        return Shop.start<MainActivity>(intent).get()
    }

    /**
     * A getter, so each use builds a new Product: price 20, cost 12, stock 10, the figures behind
     * the worked totals below.
     */
    private val cola get() = "cola" to Product(name = "Cola", price = 20.0, cost = 12.0, stock_count = 10.0)

    /** Taps the product named [name] on the pad. */
    private fun tap(main: MainActivity, name: String) {
        val pad = main.findViewById<RecyclerView>(R.id.recycler_view_product)!!
        // Only tiles currently laid out as children of the pad can be found.
        fun tile() = (0 until pad.childCount).map { pad.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.v_name).text == name }
        // measure(0, 0) passes UNSPECIFIED specs. The pad is laid out again on every poll until
        // the products have loaded and the tile appears.
        Shop.until { pad.measure(0, 0); pad.layout(0, 0, 1000, 2000); tile() != null }
        tile()!!.performClick()
        Shop.idle()
    }

    /** Presses the cashier's check-out button and opens the screen it asks for (request 9009). */
    private fun checkOut(main: MainActivity): CheckoutActivity {
        main.findViewById<Button>(R.id.btn_check_out)!!.performClick()
        // Consumes the plain record of the start; the for-result record, read next, carries the
        // request code.
        Shop.nextStarted(main)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(9009, request.requestCode)
        val checkout = Shop.start<CheckoutActivity>(request.intent).get()
        // An empty income text means the bill has not loaded yet, so this waits until it is
        // filled.
        Shop.until { checkout.findViewById<TextView>(R.id.v_income)?.text?.isNotEmpty() == true }
        return checkout
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id)!!.text.toString()
    private fun click(a: Activity, id: Int) { a.findViewById<android.view.View>(id)!!.performClick(); Shop.idle() }
    /**
     * The fragment currently in the container tells which pay screen is showing.
     */
    private fun top(a: CheckoutActivity) = a.supportFragmentManager.findFragmentById(R.id.container)

    private fun pay(a: CheckoutActivity) {
        click(a, R.id.btn_pay)
        // Waits for any fragment other than the check-out summary, since which pay screen appears
        // depends on the payment method.
        Shop.until { top(a) !is CheckoutFragment }
    }

    private fun receive(a: CheckoutActivity, money: String) = a.findViewById<EditText>(R.id.v_money_receive)!!.setText(money)

    /**
     * The last text passed to the checkout's TextToSpeech.
     */
    private fun spoken(a: CheckoutActivity) = shadowOf(a.tts).lastSpokenText

    /** What the printer stand-in has read so far, as hex. */
    private fun hex(printer: printer.EthernetPrinterStandIn) = printer.received().joinToString("") { "%02X".format(it) }

    /** Opens the checkout of one Cola with the printer stand-in in the printer list, printing in [mode]; [before] sets the shop up. */
    private fun withPrinter(mode: String, before: () -> Unit = {}, job: (CheckoutActivity, printer.EthernetPrinterStandIn) -> Unit) {
        // Created before the try so that the finally block can close it whatever happens.
        val printer = printer.EthernetPrinterStandIn()
        try {
            val main = cashier(cola) {
                before()
                val dao = com.dradalio.posmojo.sqlite.AppDatabase.getAppDatabase(Shop.app).posPrinterDao()
                // The printer row, in the printing mode [mode], is inserted and joined on its own
                // thread, because Room refuses main-thread queries by default. It runs inside
                // before(), so the row exists before the cashier starts.
                Thread { dao.insertPrinter(com.dradalio.posmojo.sqlite.pojo.PosPrinter(null, "P1", "", mode, "general",
                    com.dradalio.libs.posprinterservice.PrinterConnectionType.ethernet, 80, "127.0.0.1", 1, "1D,56,42,00", "1B,70,00", true)) }.apply { start(); join() }
            }
            tap(main, "Cola")
            val checkout = checkOut(main)
            // Waits until the checkout has built its printer agents from the row before running
            // [job].
            Shop.until { checkout.printerAgents.isNotEmpty() }
            job(checkout, printer)
        } finally {
            printer.close()
        }
    }

    @Test
    fun theKitchenOrderIsPrintedAsAnImageFromTheCashPayScreen() = withPrinter("graphic") { checkout, printer ->
        pay(checkout)
        // 20 is the exact amount for one Cola.
        receive(checkout, "20")
        shadowOf(checkout).clickMenuItem(R.id.action_print_kitchen)
        // the whole job: the image, then the printer row's cut and ESC J 64
        Shop.until { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); hex(printer).endsWith("1D5642001B4A40") }
        // ESC * 33: a band of the order paper's image, with black dots in it
        assertTrue(hex(printer).contains("1B2A21"))
        assertTrue(printer.received().count { it == 0xFF.toByte() } > 10)
        // Printing the kitchen order leaves the checkout open.
        assertFalse(checkout.isFinishing)
    }

    @Test
    fun theKitchenOrderIsPrintedFromThePromptPayPayScreen() = withPrinter("graphic", {
        // The PromptPay configuration is stored before the cashier starts, so the QR path is
        // available.
        Shop.db.collection(FirestorePath.pathPromptPayConfig()).document(branch).set(PromptPayConfig("0066812345678", ""))
    }) { checkout, printer ->
        checkout.findViewById<Button>(R.id.btn_pay)!!.performLongClick() // pays by QR
        Shop.until { top(checkout) is CheckoutPayPromptPayFragment }
        // Waits until the QR bitmap is drawn before printing.
        Shop.until { checkout.findViewById<ImageView>(R.id.v_qr_code_image)?.drawable is BitmapDrawable }
        shadowOf(checkout).clickMenuItem(R.id.action_print_kitchen)
        Shop.until { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); hex(printer).endsWith("1D5642001B4A40") }
        assertTrue(hex(printer).contains("1B2A21"))
    }

    @Test
    fun paidBillIsPrintedWithTheDrawerKickAndTheMenuKicksTheDrawer() = withPrinter("text") { checkout, printer ->
        shadowOf(checkout).clickMenuItem(R.id.action_kick_drawer)
        // ESC @, then the drawer kick ESC p 0
        Shop.until { hex(printer).endsWith("1B7000") }

        // Empties what the printer has read, so the checks below see only output sent after the
        // payment.
        printer.clear()
        pay(checkout)
        receive(checkout, "20")
        // OK completes the cash payment, which finishes the checkout.
        click(checkout, R.id.btn_ok)
        // Each poll advances the main looper by a second, so delayed work has time to run.
        Shop.until { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); checkout.isFinishing }
        // the receipt, then the kick from the printer row, as the printer reads them
        Shop.until { String(printer.received(), Charsets.ISO_8859_1).let { it.contains("Cola") && it.contains("\u001Bp\u0000") } }
    }

    @Test
    fun checkOutTheBillAndPayCashMarksItPaidWithChangeAndDeductsStock() {
        val main = cashier(cola)
        // Two Colas at 20 make 40.
        tap(main, "Cola"); tap(main, "Cola")
        val checkout = checkOut(main)
        assertEquals("40.00 ฿", text(checkout, R.id.v_income))

        pay(checkout)
        // Cash is the default payment method, so pay opens the cash fragment.
        assertTrue(top(checkout) is CheckoutPayCashFragment)
        click(checkout, R.id.btn_voice_money_income)
        assertEquals("ต้องชำระ 40.00 ฿", spoken(checkout))
        // too little cash is refused
        receive(checkout, "30")
        click(checkout, R.id.btn_ok)
        assertFalse(checkout.isFinishing)
        assertEquals("เงินรับไม่พอ", checkout.findViewById<EditText>(R.id.v_money_receive)!!.error)
        // the exact-amount button leaves no change
        click(checkout, R.id.btn_auto_pay)
        assertEquals("0.00", text(checkout, R.id.v_money_change))
        receive(checkout, "50")
        // 50 received against 40 due leaves 10 change.
        assertEquals("10.00", text(checkout, R.id.v_money_change))
        click(checkout, R.id.btn_voice_money_change)
        assertEquals("เงินทอน 10.00 ฿", spoken(checkout))

        // The current bill id is read before payment, so the paid bill can be looked up
        // afterwards.
        val billId = Shop.appSetting.billIdCurrent!!
        click(checkout, R.id.btn_ok)
        Shop.until { checkout.isFinishing }
        val result = shadowOf(checkout).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(checkout).resultCode)
        assertTrue(result.getBooleanExtra("result_pay", false))
        val bill = stored(FirestorePath.pathBill(branch), billId)
        assertEquals("paid", bill.get("bill_state").toString())
        assertEquals("cash", bill.get("payment_method").toString())
        // The profit is 40 minus two costs of 12, which is 16.
        assertEquals(listOf(40.0, 50.0, 10.0, 16.0), listOf("money_income", "money_receive", "money_change", "money_profit").map { bill.get(it) })
        // The stock drops from 10 to 8, one for each Cola sold.
        assertEquals(8.0, stored(FirestorePath.pathProduct(branch), "cola").get("stock_count"))

        // the cashier shows the outcome
        shadowOf(main).receiveResult(Intent(main, CheckoutActivity::class.java), Activity.RESULT_OK, result)
        assertTrue(ShadowDialog.getLatestDialog() is SweetAlertDialog)
    }

    @Test
    fun cashPayRefusesADiscountAboveTheAmountAndTakesTheExactCents() {
        // Discounts are enabled inside before(), so they are on before the cashier starts.
        val main = cashier("tea" to Product(name = "Tea", price = 1.1, cost = 0.5, stock_count = 10.0)) { Shop.appSetting.branchCanDiscountEnable = true }
        tap(main, "Tea")
        val checkout = checkOut(main)
        pay(checkout)
        val discount = checkout.findViewById<EditText>(R.id.v_money_discount)!!
        // A discount of 5 on a 1.1 bill is refused, even with 10 received.
        discount.setText("5")
        receive(checkout, "10")
        click(checkout, R.id.btn_ok)
        assertFalse(checkout.isFinishing)
        discount.setText("0.2")
        receive(checkout, "0.9")
        val billId = Shop.appSetting.billIdCurrent!!
        click(checkout, R.id.btn_ok)
        Shop.until { checkout.isFinishing }
        // In Double arithmetic 1.1 minus 0.2 is 0.9000000000000001. This assertion compares boxed
        // values for equality, so the stored income must be exactly 0.9.
        assertEquals(0.9, stored(FirestorePath.pathBill(branch), billId).get("money_income"))
    }

    @Test
    fun anAmountBelowOneBahtShowsItsLeadingZero() {
        val main = cashier("gum" to Product(name = "Gum", price = 0.5, cost = 0.2, stock_count = 10.0))
        tap(main, "Gum")
        // A 0.5 price must be shown with its leading zero, as "0.50 ฿".
        assertEquals("0.50 ฿", text(checkOut(main), R.id.v_income))
    }

    @Test
    fun checkOutIsRefusedWithoutAnOpenShiftOrWithAnEmptyBill() {
        val main = cashier(cola) { Shop.appSetting.branchShiftSalesEnable = true }
        main.findViewById<Button>(R.id.btn_check_out)!!.performClick(); Shop.idle()
        // With shifts enabled and none open, check-out shows a dialog and starts nothing.
        assertTrue(ShadowDialog.getLatestDialog() is SweetAlertDialog)
        assertNull(shadowOf(main).nextStartedActivity)

        Shop.appSetting.branchShiftSalesEnable = false
        main.findViewById<Button>(R.id.btn_check_out)!!.performClick(); Shop.idle()
        // With shifts off and nothing tapped, the empty bill is refused with a toast.
        assertEquals("ยังไม่มียอดซื้อ", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun aShiftOpenedFromTheCheckOutPromptLetsCheckOutGoOn() {
        val main = cashier(cola) { Shop.appSetting.branchShiftSalesEnable = true }
        tap(main, "Cola")
        click(main, R.id.btn_check_out)
        // Confirms the prompt to open a shift, which starts the open-shift screen for result.
        Till.confirmSweet()
        val request = Till.forResult(main, 9043)
        // Android hands the child screen a copy of the extras, not the cashier's own shift row
        val parcel = android.os.Parcel.obtain()
        request.intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The extras class loader is set so that the extras copied through the Parcel can be read
        // back.
        val copy = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(javaClass.classLoader) }
        val open = Shop.start<ShiftSalesOpenActivity>(copy).get()
        open.findViewById<EditText>(R.id.v_open_money).setText("500")
        click(open, R.id.btn_save)
        Till.confirmSweet()
        Shop.until { open.isFinishing }
        // Even with RESULT_CANCELED and no data, the next check-out must go through.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        Shop.idle()
        click(main, R.id.btn_check_out)
        // The second press starts CheckoutActivity with the check-out request 9009.
        assertEquals(CheckoutActivity::class.java.name, Till.forResult(main, 9009).intent.component!!.className)
    }

    @Test
    fun payByPromptPayShowsTheBranchQrForTheAmountAndConfirmsByHand() {
        // The zone is put back in tearDown.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"))
        val main = cashier(cola)
        Shop.db.collection(FirestorePath.pathPromptPayConfig()).document(branch).set(PromptPayConfig("0066812345678", ""))
        // With QR as the payment method, pay opens the PromptPay fragment.
        Shop.appSetting.paymentMethod = PaymentMethod.qr_pay
        tap(main, "Cola")
        val checkout = checkOut(main)
        pay(checkout)
        assertTrue(top(checkout) is CheckoutPayPromptPayFragment)
        val image = checkout.findViewById<ImageView>(R.id.v_qr_code_image)!!
        Shop.until { image.drawable is BitmapDrawable }
        // One Cola makes 20.00.
        assertEquals("20.00", text(checkout, R.id.v_money_income))

        val billId = Shop.appSetting.billIdCurrent!!
        click(checkout, R.id.btn_ok)
        Shop.until { checkout.isFinishing }
        // Confirming by hand finishes the checkout with the PromptPay success message.
        assertEquals(checkout.getString(R.string.successful_prompt_pay), shadowOf(checkout).resultIntent.getStringExtra("result_message"))
        val bill = stored(FirestorePath.pathBill(branch), billId)
        assertEquals(listOf("paid", "qr_pay", "prompt_pay"), listOf("bill_state", "payment_method", "payment_qr_pay_type").map { bill.get(it).toString() })
    }

    @Test
    fun payByLugentPayPollsTheGatewayAndSubmitsOnceThePaymentArrives() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"))
        val gateway = LugentPayGatewayStandIn().start()
        // Points the app at the gateway's base URL; the finally block stops the gateway and clears
        // the property.
        System.setProperty("lugentpay.url", gateway.baseUrl)
        try {
            val main = cashier(cola)
            // The branch document's default QR type is switched to the gateway, and the checkout
            // is then awaited until it has read that type.
            Shop.db.collection(FirestorePath.pathBranch()).document(branch).update("default_qr_pay_type", QrPayType.lugent_pay.name)
            Shop.db.collection(FirestorePath.pathLugentPayConfig()).document(branch).set(LugentPayConfig("Shop", "010753600037404", "123", "s01", "t2"))
            Shop.appSetting.paymentMethod = PaymentMethod.qr_pay
            tap(main, "Cola")
            val checkout = checkOut(main)
            Shop.until { checkout.defaultQrPayType == QrPayType.lugent_pay }
            val billId = Shop.appSetting.billIdCurrent!!
            pay(checkout)
            val screen = top(checkout) as CheckoutPayLugentPayFragment
            // Waits until the gateway's QR payload has arrived.
            Shop.until { screen.currentQrCode.isNotEmpty() }
            // the QR with its logo is drawn (tapping it prints it) before the bill is paid and the screen closes
            Shop.until { screen.requireView().findViewById<ImageView>(R.id.v_qr_code_image).hasOnClickListeners() }
            // unpaid: the polls go on
            repeat(3) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); Shop.idle() }
            assertFalse(checkout.isFinishing)

            // The regex captures the 16 characters after "0216": INV, twelve digits and T. Marking
            // that invoice paid lets the next poll succeed.
            gateway.markPaid(Regex("0216(INV\\d{12}T)").find(screen.currentQrCode)!!.groupValues[1])
            // Each poll advances the looper by a second until a poll sees the payment and the
            // checkout finishes.
            Shop.until { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); checkout.isFinishing }
            assertEquals(checkout.getString(R.string.successful_lugent_payment), shadowOf(checkout).resultIntent.getStringExtra("result_message"))
            val bill = stored(FirestorePath.pathBill(branch), billId)
            assertEquals(listOf("paid", "lugent_pay"), listOf("bill_state", "payment_qr_pay_type").map { bill.get(it).toString() })
        } finally {
            gateway.stop(); System.clearProperty("lugentpay.url")
        }
    }

    @Test
    fun choosingAnotherPaymentMethodSwapsThePayScreen() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"))
        val main = cashier(cola)
        tap(main, "Cola")
        val checkout = checkOut(main)
        // The pay button shows the cash label by default.
        assertEquals(checkout.getString(R.string.pay_cash), text(checkout, R.id.btn_pay))
        // a long press pays the other way: QR, refused while the branch has no PromptPay set up
        checkout.findViewById<Button>(R.id.btn_pay)!!.performLongClick(); Shop.idle()
        // Without a PromptPay configuration the long press is refused with a toast, and the
        // summary stays shown.
        assertEquals("ยังไม่ได้ตั้งค่า Qr Code Pay", ShadowToast.getTextOfLatestToast())
        assertTrue(top(checkout) is CheckoutFragment)

        Shop.db.collection(FirestorePath.pathPromptPayConfig()).document(branch).set(PromptPayConfig("0066812345678", ""))
        // The first checkout is finished and a new one is opened from the same cashier, so it
        // reads the newly stored configuration.
        val again = checkOut(main.also { checkout.finish() })
        again.findViewById<Button>(R.id.btn_pay)!!.performLongClick()
        Shop.until { top(again) is CheckoutPayPromptPayFragment }
        // the QR is drawn, then the cashier goes back
        Shop.until { again.findViewById<ImageView>(R.id.v_qr_code_image)?.drawable != null }
        // Home on the action bar returns from the QR screen to the summary.
        shadowOf(again).clickMenuItem(android.R.id.home); Shop.idle()
        assertTrue(top(again) is CheckoutFragment)
        click(again, R.id.btn_pay)
        // A plain click then pays by cash.
        Shop.until { top(again) is CheckoutPayCashFragment }
    }

    @Test
    fun shareTheReceiptImageAndCopyItsText() {
        val main = cashier(cola)
        tap(main, "Cola")
        val checkout = checkOut(main)
        pay(checkout)
        // 100 received for 20 leaves 80 change, which the copied text must show.
        receive(checkout, "100")
        shadowOf(checkout).clickMenuItem(R.id.action_copy)
        val clip = (checkout.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("Cola") && clip.contains("เงินทอน 80"))

        shadowOf(checkout).clickMenuItem(R.id.action_share)
        val chooser = Shop.nextStarted(checkout)
        // The chooser wraps the ACTION_SEND Intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image is shared as a content Uri under the app's provider authority.
        assertEquals("com.dradalio.posmojo.provider", uri.authority)
        // Maps the Uri's last segment to a file in a subfolder of the external pictures directory.
        // Decoding it proves a real image was written.
        val file = java.io.File(java.io.File(checkout.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "com.dradalio.posmojo"), uri.lastPathSegment!!)
        val image = file.readBytes().let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertTrue(image.width > 0 && image.height > 0)
    }

    @Test
    fun theBestPromotionAndTheWholesalePriceLowerTheTotalAndThePromotionOpensItsInfo() {
        val main = cashier("cola" to Product(name = "Cola", price = 20.0, wholesale_enable = true,
                price_q = arrayListOf(Product.PriceQuantity(3.0, 18.0))))
        val now = Date()
        // Each promotion discounts Cola bought 3 at a time and is enabled. It is valid from one
        // day, 86400000 ms, before now until one day after.
        fun promotion(name: String, off: Double) = Promotion(name, "", arrayListOf(Promotion.PromotionDetail("cola", 3.0)), arrayListOf(),
                Promotion.PromotionType.product_discount, 0.0, off, Date(now.time - 86400000), Date(now.time + 86400000), now, null, true)
        Shop.db.collection(FirestorePath.pathPromotion(branch)).document("p1").set(promotion("Small deal", 5.0))
        Shop.db.collection(FirestorePath.pathPromotion(branch)).document("p2").set(promotion("Cola deal", 10.0))
        // Promotions and wholesale are switched on only after the cashier has started.
        Shop.appSetting.branchPromotionEnable = true
        Shop.appSetting.branchWholesaleEnable = true
        repeat(3) { tap(main, "Cola") }
        val checkout = checkOut(main)
        // Three Colas make 60. Of the two promotions, 5 off and 10 off, the larger is applied, so
        // 60 minus 10 leaves 50, shown as "60-10".
        assertEquals("50.00 ฿", text(checkout, R.id.v_income))
        assertEquals("60-10", text(checkout, R.id.v_income_desc))
        assertEquals("Cola deal", text(checkout, R.id.v_promotion_name))

        click(checkout, R.id.btn_promotion_info)
        val info = Shop.start<PromotionInfoActivity>(Shop.nextStarted(checkout)).get()
        // The info screen fills its product list asynchronously, so this waits for a first row.
        Shop.until { info.findViewById<LinearLayout>(R.id.product_cause_wrapper)!!.childCount > 0 }
        assertEquals("Cola deal", text(info, R.id.v_promotion_name))
        // The info screen shows the chosen promotion's 10 off.
        assertEquals("ส่วนลด 10.00 ฿", text(info, R.id.v_volume_perform))
    }
}
