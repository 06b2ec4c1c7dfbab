/*
 * Robolectric tests that drive the loyalty screens end to end: linking a customer by scanning a QR
 * code, creating rewards with validation, and redeeming rewards for points. Each test resets Shop,
 * starts MainActivity and opens a screen through the drawer. Collections are seeded through
 * Shop.db before the screens read them, and results are read back with docs, stored and num. The
 * helpers chain: openRedeemInput goes from the redeem list to its input screen, selectCustomer
 * clicks the customer button and answers the scanner through scan, and pickDate fills the latest
 * DatePickerDialog.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.posmojo.R
import com.dradalio.posmojo.Shop
import com.dradalio.posmojo.firebase.answer
import com.dradalio.posmojo.firebase.docs
import com.dradalio.posmojo.firebase.num
import com.dradalio.posmojo.firebase.stored
import org.junit.Assert.assertEquals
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

/** Loyalty (shown only in debug builds, but started by the drawer's own items): customers by QR, rewards, redeeming. */
@RunWith(RobolectricTestRunner::class)
class LoyaltyTest {

    /**
     * Runs before every test, so documents and settings written by one test do not reach the next.
     */
    @Before
    fun setUp() = Shop.reset()

    /** The row a user taps: lays the list out and returns the row's view. */
    private fun RecyclerView.row(position: Int): View {
        // A RecyclerView creates view holders only after it is measured and laid out. Without this
        // exact 1080x1920 pass, findViewHolderForAdapterPosition returns null and the !! below
        // throws.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        // The position must belong to a row that fits on the laid-out screen, otherwise this also
        // returns null.
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The loyalty app's user, whose QR code ends with "_" and the user's id. */
    private fun pointzUser(id: String, userId: String, name: String) {
        Shop.db.collection("pointz_users").document(id)
            .set(mapOf("user_id" to userId, "firebase_display_name" to name, "firebase_email" to "$userId@example.com"))
        Shop.idle()
    }

    private fun scan(screen: Activity, code: String) {
        // Takes the most recent activity started for a result, so it must be called right after
        // the click that opens the scanner.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(GeneralScannerActivity::class.java.name, request.intent.component!!.className)
        // Answers that request with RESULT_OK and the scanned text in the "code" extra, as the
        // scanner screen would.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("code", code))
    }

    private fun openRedeemInput(main: MainActivity): PointRedeemInputActivity {
        // The redeem list opens from the drawer, and its redeem button starts the input screen for
        // a result. The test launches that input screen itself from the recorded intent.
        val list = Shop.start<PointRedeemActivity>(Shop.drawer(main, R.id.nav_point_redeem)).get()
        list.findViewById<View>(R.id.btn_redeem).performClick()
        return Shop.start<PointRedeemInputActivity>(shadowOf(list).nextStartedActivityForResult.intent).get()
    }

    private fun selectCustomer(input: Activity, code: String, name: String) {
        input.findViewById<View>(R.id.btn_select_customer).performClick()
        scan(input, code)
        // Waits until the scanned customer's name is shown, so the lookup has finished before any
        // reward is tapped.
        Shop.until { input.findViewById<TextView>(R.id.v_customer_name).text.toString() == name }
    }

    private fun pickDate(view: View, year: Int, month: Int, day: Int) {
        view.performClick()
        // Months passed to updateDate are zero-based, as in DatePicker, so 0 is the first month of
        // the year.
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(year, month, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Shop.idle()
    }

    @Test
    fun scanningALoyaltyQrLinksTheUserAsACustomerOfThisBranchOnceAndTheCustomerCanBeRenamed() {
        // The QR code "pointz_pz-1" names pointz_users document pz-1. The new customer takes its
        // name from firebase_display_name and its user_id from that document, its business and
        // branch from Shop.appSetting, and starts at 0 points.
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val screen = Shop.start<CustomerActivity>(Shop.drawer(main, R.id.nav_customer)).get()
        pointzUser("pz-1", "cust-1", "Somsri")

        screen.findViewById<View>(R.id.btn_add).performClick()
        scan(screen, "pointz_pz-1")
        Shop.until { docs("customer").size == 1 }
        val customer = docs("customer").single()
        assertEquals("Somsri", customer.get("name"))
        assertEquals("cust-1", customer.get("user_id"))
        assertEquals(Shop.appSetting.businessId, customer.get("business_id"))
        assertEquals(Shop.appSetting.branchId, customer.get("branch_id"))
        assertEquals(0.0, customer.num("points"), 0.0)
        Shop.until { screen.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 1 }

        // the same user scanned again is not added twice; an unknown code adds nobody
        screen.findViewById<View>(R.id.btn_add).performClick()
        // Scanning the same user again produces a toast containing "cant save", and no second
        // customer is created.
        scan(screen, "pointz_pz-1")
        Shop.until { ShadowToast.getTextOfLatestToast()?.contains("cant save") == true }
        screen.findViewById<View>(R.id.btn_add).performClick()
        // No pointz_users document has the id "nobody", so only a toast with a fixed text appears
        // and the count stays at 1.
        scan(screen, "pointz_nobody")
        Shop.until { ShadowToast.getTextOfLatestToast() == "เกิดข้อผิดพลาด" }
        assertEquals(1, docs("customer").size)

        // tapping the customer opens its editor: a blank name is refused
        screen.findViewById<RecyclerView>(R.id.recycler_view).row(0).performClick()
        // Tapping a row starts CustomerInputActivity for a result. The test starts that activity
        // itself from the recorded intent.
        val input = Shop.start<CustomerInputActivity>(shadowOf(screen).nextStartedActivityForResult.intent).get()
        val name = input.findViewById<EditText>(R.id.v_name)
        // A name of spaces only counts as blank: the field gets an error and the editor stays
        // open.
        name.setText("   ")
        input.findViewById<View>(R.id.btn_save).performClick()
        Shop.idle()
        assertNotNull(name.error)
        assertTrue(!input.isFinishing)
        // Surrounding spaces are trimmed on save, so " Somsri K. " is stored as "Somsri K.".
        // user_id is left as it was.
        name.setText(" Somsri K. ")
        input.findViewById<View>(R.id.btn_save).performClick()
        Shop.until { input.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(input).resultCode)
        assertEquals("Somsri K.", stored("customer", customer.id).get("name"))
        assertEquals("cust-1", stored("customer", customer.id).get("user_id"))
    }

    @Test
    fun aRewardNeedsPointsAndAValidPeriodBeforeItIsSaved() {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val list = Shop.start<RewardActivity>(Shop.drawer(main, R.id.nav_reward)).get()
        list.findViewById<View>(R.id.btn_add).performClick()
        val request = shadowOf(list).nextStartedActivityForResult
        // The same request intent is handed back to the list at the end of this test, so the
        // result reaches the list under this code.
        assertEquals(9047, request.requestCode)
        val input = Shop.start<RewardInputActivity>(request.intent).get()
        fun save() {
            input.findViewById<View>(R.id.btn_save).performClick()
            Shop.idle()
        }
        // Rewards are stored per branch, under branches/<branchId>/reward.
        val path = "branches/${Shop.appSetting.branchId}/reward"

        input.findViewById<EditText>(R.id.v_name).setText("Free coffee")
        // Zero points and an unset period are both refused in one save: each field shows its own
        // error.
        input.findViewById<EditText>(R.id.v_points).setText("0")
        save()
        assertNotNull(input.findViewById<EditText>(R.id.v_points).error)
        assertNotNull(input.findViewById<TextView>(R.id.v_select_date).error)

        input.findViewById<EditText>(R.id.v_points).setText("60")
        // A start day of 10 and an end day of 5 in the same month and year give a period that ends
        // before it starts. It is refused with a fixed error text on v_select_date, and nothing is
        // written.
        pickDate(input.findViewById(R.id.v_start_at), 2026, 0, 10)
        pickDate(input.findViewById(R.id.v_end_at), 2026, 0, 5)
        save()
        assertEquals("ช่วงเวลาไม่ถูกต้อง", input.findViewById<TextView>(R.id.v_select_date).error)
        assertTrue(docs(path).isEmpty())

        // Moving the end to day 31 makes the period valid. The reward is saved with its points as
        // a number and on_active set to true.
        pickDate(input.findViewById(R.id.v_end_at), 2026, 0, 31)
        save()
        Shop.until { input.isFinishing }
        val reward = docs(path).single()
        assertEquals("Free coffee", reward.get("name"))
        assertEquals(60.0, reward.num("points"), 0.0)
        assertEquals(true, reward.get("on_active"))

        // Hands the input screen's result back to the list. The list title then ends with "[1]"
        // once one reward exists.
        shadowOf(list).receiveResult(request.intent, shadowOf(input).resultCode, shadowOf(input).resultIntent)
        Shop.until { list.title.toString().endsWith("[1]") }
    }

    @Test
    fun aNewRewardsPhotoIsStoredUnderItsOwnId() {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val list = Shop.start<RewardActivity>(Shop.drawer(main, R.id.nav_reward)).get()
        list.findViewById<View>(R.id.btn_add).performClick()
        val input = Shop.start<RewardInputActivity>(shadowOf(list).nextStartedActivityForResult.intent).get()
        input.findViewById<EditText>(R.id.v_name).setText("Free cake")
        input.findViewById<EditText>(R.id.v_points).setText("80")
        pickDate(input.findViewById(R.id.v_start_at), 2026, 0, 1)
        pickDate(input.findViewById(R.id.v_end_at), 2026, 0, 31)
        // Tapping the image opens a dialog whose camera button starts an activity for a result.
        // The test answers it with a 40x30 bitmap in the "data" extra.
        input.findViewById<View>(R.id.v_image).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.img_camera).performClick()
        val camera = shadowOf(input).nextStartedActivityForResult
        shadowOf(input).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))
        Shop.until { input.currentImage != null }
        input.findViewById<View>(R.id.btn_save).performClick()
        Shop.until { input.isFinishing }

        val reward = docs("branches/${Shop.appSetting.branchId}/reward").single()
        // The stored image_intro_url is parsed as a URI. Its path must end with
        // /reward/<branchId>/<new reward's document id>.
        val image = Uri.parse(reward.get("image_intro_url") as String).path!!
        assertTrue(image, image.endsWith("/reward/${Shop.appSetting.branchId}/${reward.id}"))
    }

    @Test
    fun redeemingRewardsCutsTheScannedCustomersPointsAndRefusesMoreThanTheyHave() {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val setting = Shop.appSetting
        pointzUser("pz-2", "cust-2", "Malee")
        // Customer c-2 starts at 100 points. The Coffee reward costs 60 points and the Tea reward
        // costs 50.
        val customerId = "c-2"
        Shop.db.collection("customer").document(customerId).set(mapOf("business_id" to setting.businessId,
            "branch_id" to setting.branchId, "user_id" to "cust-2", "name" to "Malee", "points" to 100.0))
        val rewards = Shop.db.collection("branches/${setting.branchId}/reward")
        rewards.document().set(mapOf("name" to "Coffee", "points" to 60.0, "on_active" to true))
        rewards.document().set(mapOf("name" to "Tea", "points" to 50.0, "on_active" to true))
        Shop.idle()

        val input = openRedeemInput(main)
        val rv = input.findViewById<RecyclerView>(R.id.recycler_view)
        Shop.until { rv.adapter!!.itemCount == 2 }

        // no customer chosen yet: neither a reward nor the redeem is taken
        rv.row(0).performClick()
        assertEquals("กรุณาเลือกลูกค้า", ShadowToast.getTextOfLatestToast())
        input.findViewById<View>(R.id.btn_redeem).performClick()
        Shop.idle()
        assertEquals("มีข้อผิดพลาด", ShadowToast.getTextOfLatestToast())

        selectCustomer(input, "pointz_pz-2", "Malee")

        // Choosing Coffee leaves 100 - 60 = 40 points. Adding Tea would need 60 + 50 = 110, which
        // is more than 100, so Tea is refused with a toast and only Coffee shows its quantity.
        rv.row(0).performClick() // Coffee, 60 of 100
        rv.row(1).performClick() // Tea would make 110
        assertEquals("จำนวนแต้มไม่พอ", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, rv.row(0).findViewById<View>(R.id.v_qty).visibility)
        assertEquals(View.GONE, rv.row(1).findViewById<View>(R.id.v_qty).visibility)
        assertTrue(input.findViewById<TextView>(R.id.v_remain_point).text.contains("40"))

        // Redeeming writes one point_redeem document: points 60, customer_id "c-2" and
        // user_id_customer "cust-2". It also lowers the customer to 40 points.
        input.findViewById<View>(R.id.btn_redeem).performClick()
        Shop.until { input.isFinishing }
        assertEquals(40.0, stored("customer", customerId).num("points"), 0.0)
        val redeem = docs("point_redeem").single()
        assertEquals(60.0, redeem.num("points"), 0.0)
        assertEquals(customerId, redeem.get("customer_id"))
        assertEquals("cust-2", redeem.get("user_id_customer"))
        // Scanning a customer who already exists must not create another customer document.
        assertNull(docs("customer").firstOrNull { it.id != customerId })
    }

    @Test
    fun scanningAnotherCustomerDropsTheRewardsChosenForTheFirst() {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val setting = Shop.appSetting
        // Customer c-3 starts with 100 points and c-4 with 30, both linked to their own
        // pointz_users document.
        for ((n, points) in listOf(3 to 100.0, 4 to 30.0)) {
            pointzUser("pz-$n", "cust-$n", "C$n")
            Shop.db.collection("customer").document("c-$n").set(mapOf("business_id" to setting.businessId,
                "branch_id" to setting.branchId, "user_id" to "cust-$n", "name" to "C$n", "points" to points))
        }
        Shop.db.collection("branches/${setting.branchId}/reward").document().set(mapOf("name" to "Coffee", "points" to 60.0, "on_active" to true))
        Shop.idle()
        val input = openRedeemInput(main)
        val rv = input.findViewById<RecyclerView>(R.id.recycler_view)
        Shop.until { rv.adapter!!.itemCount == 1 }
        selectCustomer(input, "pointz_pz-3", "C3")
        // The 60-point Coffee is chosen for C3, who can afford it.
        rv.row(0).performClick()

        // the second customer has only 30 points: the 60-point coffee is not redeemed for them
        selectCustomer(input, "pointz_pz-4", "C4")
        input.findViewById<View>(R.id.btn_redeem).performClick()
        Shop.idle()
        assertEquals(30.0, stored("customer", "c-4").num("points"), 0.0)
        assertTrue(docs("point_redeem").isEmpty())
    }
}
