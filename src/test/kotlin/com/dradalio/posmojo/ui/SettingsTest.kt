/*
 * Walks the owner through the drawer's settings screens and checks both the Firestore documents
 * and Shop.appSetting after each save. Business and branch saves are tried first with input that
 * must be refused, then with a valid save. The QR setup test runs against a local LugentPay
 * gateway reached through the lugentpay.url system property, with the default time zone switched;
 * both are restored in finally. Further tests cover how billing's answer sets the Pro state, the
 * ad-gated About screen, demo data seeding and the profile, each from a fresh Shop.reset.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.dradalio.posmojo.R
import com.dradalio.posmojo.Shop
import com.dradalio.posmojo.firebase.answer
import com.dradalio.posmojo.firebase.docs
import com.dradalio.posmojo.firebase.num
import com.dradalio.posmojo.firebase.stored
import com.dradalio.posmojo.statics.CashierMode
import com.dradalio.libs.promptpay.PromptPayGenerator
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import lugentpay.LugentPayGatewayStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.TimeZone

/** Business and branch settings, QR payment setup, Pro version, about, demo data and profile. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun setUp() = Shop.reset()

    /**
     * Re-read on every call, so it always follows whichever dialog the screen showed last.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun businessSettingsSaveOnlyWithTheSecurityCodeAndUploadTheLogo() {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The business save asks for this user's security code, so one is set on the user record
        // and the write is let settle before the screen opens.
        Shop.db.collection("users").document(uid).update("security_code", "1234")
        Shop.idle()
        val screen = Shop.start<BusinessActivity>(Shop.drawer(main, R.id.nav_business)).get()
        val name = screen.findViewById<EditText>(R.id.v_name)
        // Waits until the form shows the stored business before anything is edited.
        Shop.until { name.text.isNotEmpty() }

        // the logo from the camera
        screen.findViewById<View>(R.id.v_image).performClick()
        // The image dialog offers the camera; the test answers the ACTION_IMAGE_CAPTURE request it
        // starts.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.img_camera).performClick()
        val camera = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // A 64x48 red bitmap comes back under the "data" extra, the thumbnail form of a camera
        // capture result.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        Shop.until { screen.currentImage != null }

        // Each save opens a security-code dialog; the code is typed and confirmed, then the queue
        // is drained so the check's outcome can be read.
        fun saveWithCode(code: String) {
            screen.findViewById<View>(R.id.btn_save).performClick()
            val dialog = latestAlert()
            dialog.findViewById<EditText>(R.id.v_security_code).setText(code)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Shop.idle()
        }
        name.setText("Baan Coffee")
        saveWithCode("0000")
        // A wrong code keeps the dialog up with an error on its field and saves nothing.
        assertEquals("wrong code", latestAlert().findViewById<EditText>(R.id.v_security_code).error)
        latestAlert().dismiss()
        name.setText("  ")
        saveWithCode("1234")
        // The right code with a blank name is still refused: the name field gets an error, the
        // screen stays open and the stored name keeps its earlier non-empty value.
        assertNotNull(name.error)
        assertFalse(screen.isFinishing)
        assertNotEquals("", stored("business", Shop.appSetting.businessId).get("name"))

        name.setText("Baan Coffee")
        saveWithCode("1234")
        Shop.until { screen.isFinishing }
        val business = stored("business", Shop.appSetting.businessId)
        assertEquals("Baan Coffee", business.get("name"))
        // The stored logo URL is a file URI; its path must be the business's own object under the
        // storage root, named by the business id.
        val logo = File(Uri.parse(business.get("bill_logo_url") as String).path!!)
        assertEquals(File(com.google.firebase.storage.FirebaseStorage.rootDir, "business/${business.id}").canonicalPath, logo.canonicalPath)
        assertTrue(logo.length() > 0)
        // The in-memory setting follows the save as well as the stored document.
        assertEquals("Baan Coffee", Shop.appSetting.businessName)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun branchSettingsKeepProSwitchesLockedUntilSubscribedAndSaveModeAndCurrency() {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val intent = Shop.drawer(main, R.id.nav_branch)
        val screen = Shop.start<BranchActivity>(intent).get()
        val name = screen.findViewById<EditText>(R.id.v_name)
        Shop.until { name.text.isNotEmpty() }
        val wholesale = screen.findViewById<Switch>(R.id.sw_wholesale_enable)
        val stock = screen.findViewById<Switch>(R.id.sw_show_stock_cashier_enable)
        val discount = screen.findViewById<Switch>(R.id.sw_can_discount_enable)
        // Before a subscription the wholesale and stock switches are off and locked, while the
        // discount switch is locked but on.
        assertFalse(wholesale.isEnabled || wholesale.isChecked)
        assertFalse(stock.isEnabled || stock.isChecked)
        assertTrue(!discount.isEnabled && discount.isChecked)

        // An empty name is refused without leaving the screen.
        name.setText("")
        screen.findViewById<View>(R.id.btn_save).performClick()
        Shop.idle()
        assertNotNull(name.error)
        assertFalse(screen.isFinishing)

        name.setText("Branch 2")
        // Spinner positions map to stored values: position 2 is stored as "restaurant" and
        // position 3 as "USD", as asserted below, so reordering the entries changes what is saved.
        screen.findViewById<Spinner>(R.id.spn_cashier_mode).setSelection(2)
        screen.findViewById<Spinner>(R.id.spn_currency).setSelection(3)
        screen.findViewById<Switch>(R.id.sw_shift_sales_enable).isChecked = true
        screen.findViewById<View>(R.id.btn_save).performClick()
        Shop.until { screen.isFinishing }
        val branch = stored("branches", Shop.appSetting.branchId)
        assertEquals("Branch 2", branch.get("name"))
        assertEquals("restaurant", branch.get("cashier_mode"))
        assertEquals("USD", branch.get("default_currency"))
        assertEquals(true, branch.get("shift_sales_enable"))
        // The locked wholesale switch is still saved, as false.
        assertEquals(false, branch.get("wholesale_enable"))
        assertEquals(CashierMode.restaurant, Shop.appSetting.branchCashierMode)
        assertTrue(Shop.appSetting.branchShiftSalesEnable)

        // a paid subscription, as billing answers the cashier, unlocks the Pro switches
        Shop.paid(main)
        // Reopening with the same intent after Shop.paid shows the saved name and the Pro switches
        // now enabled.
        val again = Shop.start<BranchActivity>(intent).get()
        Shop.until { again.findViewById<EditText>(R.id.v_name).text.toString() == "Branch 2" }
        assertTrue(again.findViewById<Switch>(R.id.sw_wholesale_enable).isEnabled)
        assertTrue(again.findViewById<Switch>(R.id.sw_show_stock_cashier_enable).isEnabled)
        assertTrue(again.findViewById<Switch>(R.id.sw_can_discount_enable).isEnabled)
    }

    @Test
    fun qrPaySetupTakesATypedOrScannedPromptPayIdAndALugentPayMerchantTheGatewayAccepts() {
        // The default zone is kept so finally can restore it; the zone is set to Asia/Bangkok for
        // the run.
        val zone = TimeZone.getDefault()
        val gateway = LugentPayGatewayStandIn().start()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"))
        // The app finds the gateway through this property, cleared again in finally.
        System.setProperty("lugentpay.url", gateway.baseUrl)
        try {
            val main = Shop.start<MainActivity>(Shop.open()).get()
            val screen = Shop.start<QrPayConfigActivity>(Shop.drawer(main, R.id.nav_setting_qr_code)).get()
            val branchId = Shop.appSetting.branchId
            // Waits until the layout with the fill button is shown.
            Shop.until { screen.findViewById<View?>(R.id.btn_fill_id) != null }

            screen.findViewById<View>(R.id.btn_fill_id).performClick()
            latestAlert().findViewById<EditText>(R.id.v_prompt_pay_id).setText("0812345678")
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // A typed phone number is stored in PromptPay form, its leading 0 replaced by 0066:
            // 0812345678 becomes 0066812345678, while the screen shows the typed form.
            Shop.until { stored("prompt_pay_config", branchId).get("wallet_id") == "0066812345678" }
            assertTrue(screen.findViewById<TextView>(R.id.v_wallet_id).text.contains("0812345678"))
            val preview = screen.findViewById<ImageView>(R.id.v_qr_code_image)
            // Shop.qr reads the preview image, so this checks that the rendered QR carries the
            // stored id.
            Shop.until { Shop.qr(preview)?.contains("0066812345678") == true }

            // a scanned PromptPay QR replaces it; a code that is not one changes nothing
            screen.findViewById<View>(R.id.v_qr_code_image).performClick()
            var request = shadowOf(screen).nextStartedActivityForResult
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("code", "hello"))
            Shop.idle()
            // A returned "code" that is not a PromptPay payload only raises a toast; the stored
            // wallet id stays as it was.
            assertEquals("QR Code ไม่ถูกต้อง", ShadowToast.getTextOfLatestToast())
            assertEquals("0066812345678", stored("prompt_pay_config", branchId).get("wallet_id"))
            screen.findViewById<View>(R.id.v_qr_code_image).performClick()
            request = shadowOf(screen).nextStartedActivityForResult
            // A real PromptPay payload for another id replaces both the stored id and the preview.
            val code = PromptPayGenerator("0066898765432", "").code
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("code", code))
            Shop.until { stored("prompt_pay_config", branchId).get("wallet_id") == "0066898765432" }
            Shop.until { Shop.qr(preview)?.contains("0066898765432") == true }

            // LugentPay as the default QR: the merchant is kept only once the gateway accepts it
            screen.findViewById<Switch>(R.id.v_default_qr_pay).isChecked = true
            Shop.until { screen.findViewById<View?>(R.id.v_biller_id) != null }
            // Turning the switch on stores "lugent_pay" as the branch's default QR type and brings
            // up the merchant fields.
            assertEquals("lugent_pay", stored("branches", branchId).get("default_qr_pay_type"))
            fun save(billerId: String) {
                screen.findViewById<EditText>(R.id.v_merchant_name).setText("Baan Coffee")
                screen.findViewById<EditText>(R.id.v_biller_id).setText(billerId)
                screen.findViewById<EditText>(R.id.v_biller_code).setText("001")
                screen.findViewById<EditText>(R.id.v_store_id).setText("s01")
                screen.findViewById<EditText>(R.id.v_terminal_id).setText("t1")
                screen.findViewById<View>(R.id.btn_save).performClick()
            }
            // Dialogs shown so far are counted, so one shown after the save can be told apart.
            val dialogs = ShadowDialog.getShownDialogs().size
            save("12345")
            Shop.until { ShadowDialog.getShownDialogs().size > dialogs }
            // The gateway refuses a five-digit biller id; the refusal shows as a new dialog and no
            // such biller id is kept.
            assertNotEquals("12345", stored("lugent_pay_config", branchId).get("biller_id"))
            save("010000000000001")
            // A fifteen-digit biller id is accepted and the whole merchant record, store id
            // included, is stored.
            Shop.until { stored("lugent_pay_config", branchId).get("biller_id") == "010000000000001" }
            assertEquals("s01", stored("lugent_pay_config", branchId).get("store_id"))
        } finally {
            // Runs even when an assertion fails, so later tests get the usual zone, no gateway URL
            // and no running server.
            TimeZone.setDefault(zone)
            System.clearProperty("lugentpay.url")
            gateway.stop()
        }
    }

    @Test
    fun proVersionOffersSub200WhileTheStoreAnswersUnpaid() {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val intent = Shop.drawer(main, R.id.nav_pro_version)
        assertEquals(SubscriptionActivity::class.java.name, intent.component!!.className)
        val screen = Shop.start<SubscriptionActivity>(intent).get()
        // With billing answering unpaid, the screen offers sub200, hides the purchase time and
        // shows a warning.
        Shop.until { screen.findViewById<View>(R.id.btn_sub200).visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.v_purchase_time).visibility)
        assertTrue(screen.findViewById<TextView>(R.id.v_warning).text.isNotEmpty())
        assertTrue(Shop.appSetting.isSubscriptionExpired())
    }

    @Test
    fun theCashierTakesTheProExpiryFromBillingsAnswer() {
        val intent = Shop.open()
        // left from an earlier subscription: an expiry still to come and the purchase on the user's record
        Shop.appSetting.subscriptionExpirationDate = 20991231
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        Shop.db.collection("users").document(uid).update("subscriptionData", mapOf("productId" to "sub200"))
        val main = Shop.start<MainActivity>(intent).get()
        // billing answers unpaid: the expiry goes back and the purchase is dropped
        Shop.until { Shop.appSetting.isSubscriptionExpired() && stored("users", uid).get("subscriptionData") == null }
        // paid: as the cashier comes back to the front, the shop is Pro
        Shop.paid(main)
    }

    @Test
    fun aboutDemoSeedingAndProfileOpenFromTheDrawer() {
        // The account name and display name given here are what the profile shows at the end.
        val main = Shop.start<MainActivity>(Shop.open("owner", "Somchai")).get()
        val setting = Shop.appSetting

        // About sits behind a rewarded ad; with no ad to be had, the fourth tap opens it
        repeat(3) {
            main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_about_this_app))
            Shop.idle()
            assertNull(shadowOf(main).nextStartedActivity)
        }
        // The fourth tap, made through Shop.drawer, starts About.
        val about = Shop.start<AboutThisAppActivity>(Shop.drawer(main, R.id.nav_about_this_app)).get()
        assertTrue(about.findViewById<TextView>(R.id.v_about_app_detail).text.isNotBlank())

        val demo = Shop.start<DemoActivity>(Shop.drawer(main, R.id.nav_demo)).get()
        val list = demo.findViewById<ListView>(R.id.v_list)
        // Demo list items at positions 0 and 3 seed data; after both, the branch holds 20
        // products.
        list.performItemClick(null, 0, 0)
        list.performItemClick(null, 3, 3)
        Shop.until { docs("branches/${setting.branchId}/products").size == 20 }
        val units = docs("business/${setting.businessId}/item_units")
        // The names are sorted before comparing, so the stored order of the units does not matter.
        assertEquals(listOf("ชิ้น", "แพ็ค"), units.map { it.get("name") as String }.sorted())
        val product = docs("branches/${setting.branchId}/products").first()
        assertTrue((product.get("name") as String).isNotBlank())
        // Seeded prices lie between 5 and 100.
        assertTrue(product.num("price") in 5.0..100.0)

        val profile = Shop.start<ProfileActivity>(Shop.drawer(main, R.id.nav_profile)).get()
        // The profile shows the display name and the email of the account opened above.
        Shop.until { profile.findViewById<TextView>(R.id.v_name).text.toString() == "Somchai" }
        assertEquals("owner@example.com", profile.findViewById<TextView>(R.id.v_email).text.toString())
    }
}
