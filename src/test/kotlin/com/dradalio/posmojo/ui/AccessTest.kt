/*
 * Drives the app's screens under Robolectric to check sign-out, the lock screen, device access
 * between owner and staff, the branch staff list, and security codes. Each test starts from
 * Shop.reset(), builds a signed-in shop with Shop.open, opens screens through drawer items with
 * Shop.drawer and Shop.start, and waits for store work with Shop.until or Shop.idle. Direct
 * DeviceAccessService calls play the other device's part, while answer and stored read results
 * back from the store. Tests that switch from owner to staff clear the shared preferences first,
 * so the second sign-in starts with empty settings like a separate device.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.posmojo.R
import com.dradalio.posmojo.Shop
import com.dradalio.posmojo.firebase.DeviceAccessService
import com.dradalio.posmojo.firebase.FirestorePath
import com.dradalio.posmojo.firebase.answer
import com.dradalio.posmojo.firebase.pojo.BranchRow
import com.dradalio.posmojo.firebase.pojo.BranchUser
import com.dradalio.posmojo.firebase.pojo.DeviceAccessRow
import com.dradalio.posmojo.firebase.pojo.User
import com.dradalio.posmojo.firebase.stored
import com.dradalio.posmojo.statics.DeviceAccessState
import com.dradalio.posmojo.statics.PosDeviceState
import com.dradalio.posmojo.statics.UserRole
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccessTest {

    @Before
    fun setUp() = Shop.reset()

    /**
     * Read right after the sign-in it belongs to, because a later sign-in changes the current
     * user.
     */
    private val uid get() = FirebaseAuth.getInstance().currentUser!!.uid

    /** The settings of another device: this one's are emptied. */
    private fun anotherDevice() = PreferenceManager.getDefaultSharedPreferences(Shop.app).edit().clear().commit()

    /**
     * Seeds a user document whose display name the owner's acceptance dialog shows.
     */
    private fun staff(id: String, name: String) =
        Shop.db.collection(FirestorePath.pathUser()).document(id).set(User(firebase_display_name = name))

    /** The staff device finds the invite by its code and acknowledges it, as DeviceAccessScanActivity does there. */
    private fun acknowledge(code: String, staffId: String): DeviceAccessRow {
        // Finds the row by its code the way a scanning device would, then stamps it as
        // acknowledged by the given staff id.
        val service = DeviceAccessService()
        val row = answer<DeviceAccessRow?> { service.findByAccessCode(code, it) }!!
        row.data.access_state = DeviceAccessState.officer_acknowledge
        row.data.user_id_access = staffId
        // Saving the acknowledged row is the change the owner's screen listens for.
        return answer { service.save(row, it) }
    }

    /**
     * Device-access state as stored, an enum name, so tests compare it with .name.
     */
    private fun accessState(id: String) = stored(FirestorePath.pathDeviceAccess(), id)["access_state"]

    @Test
    fun signOutFromTheDrawerGoesBackToLogin() {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        // The drawer action returns the intent it started.
        val next = Shop.drawer(main, R.id.nav_logout)
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Signing out must clear both the signed-in user and the stored owner id.
        assertNull(Shop.appSetting.userIdOwner)
    }

    @Test
    fun lockedTillStaysLockedOnRestartUntilTheOwnerTakesItBack() {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val lock = Shop.drawer(main, R.id.nav_switch_user)
        assertEquals(SwitchUserActivity::class.java.name, lock.component!!.className)
        assertTrue(main.isFinishing) // Back on the lock screen can't return to the cashier
        Shop.start<SwitchUserActivity>(lock)
        // The lock state is kept in the settings, so it survives the restart below.
        assertEquals(PosDeviceState.switch_user, Shop.appSetting.posDeviceState)

        // started again, the app shows the lock screen, not the cashier
        val splash = Shop.start<SplashActivity>(Intent(Shop.app, SplashActivity::class.java))
        // The splash screen must route to the lock screen, not to the cashier.
        val again = Shop.nextStarted(splash.get())
        assertEquals(SwitchUserActivity::class.java.name, again.component!!.className)
        val screen = Shop.start<SwitchUserActivity>(again).get()
        // The owner taking the till back starts the cashier, finishes the lock screen and sets the
        // owner state.
        screen.findViewById<Button>(R.id.btn_owner_access).performClick()
        assertEquals(MainActivity::class.java.name, Shop.nextStarted(screen).component!!.className)
        assertTrue(screen.isFinishing)
        assertEquals(PosDeviceState.owner_on_use, Shop.appSetting.posDeviceState)
    }

    @Test
    fun lockScreenQrScannedByStaffFromTheirCashierHandsTheTillOver() {
        val ownerMain = Shop.start<MainActivity>(Shop.open())
        val lock = Shop.start<SwitchUserActivity>(Shop.drawer(ownerMain.get(), R.id.nav_switch_user)).get()
        lock.findViewById<Button>(R.id.btn_gen_qr_code).performClick()
        val image = lock.findViewById<ImageView>(R.id.v_image_qr_code)
        // The QR image is filled once the store answers, so the test waits until Shop.qr can read
        // a code from it.
        Shop.until { Shop.qr(image) != null }
        // a second press shows a new code in place of the first
        val replaced = Shop.qr(image)!!
        // A second press must replace the code, so the wait is for a value different from the
        // first.
        lock.findViewById<Button>(R.id.btn_gen_qr_code).performClick()
        Shop.until { Shop.qr(image) != replaced }
        val code = Shop.qr(image)!!
        // Codes are the device-access id with the da_ prefix.
        assertTrue(code, code.startsWith("da_"))
        val accessId = code.removePrefix("da_")
        // A freshly generated code sits in the invite state.
        assertEquals(DeviceAccessState.owner_invite.name, accessState(accessId))
        // Closes the owner's cashier before the staff member signs in on the same device.
        ownerMain.pause().stop().destroy()

        // a staff member signed in at a cashier scans the lock screen's code
        Shop.signIn("staff", "Somsri")
        // The staff uid is captured now, before any other sign-in changes the current user.
        val staffUid = uid
        val staffMain = Shop.start<MainActivity>(Intent(Shop.app, MainActivity::class.java)).get()
        // the replaced code is stamped, but the lock screen no longer listens to it
        shadowOf(staffMain).receiveResult(Shop.drawer(staffMain, R.id.nav_switch_user_scan), Activity.RESULT_OK, Intent().putExtra("code", replaced))
        // With no event to wait for, half a second is let pass so a wrong reaction by the lock
        // screen would have time to show.
        val quiet = System.currentTimeMillis() + 500
        Shop.until { System.currentTimeMillis() > quiet }
        // The stale invite is still stamped with the scanner's id.
        assertEquals(staffUid, stored(FirestorePath.pathDeviceAccess(), replaced.removePrefix("da_"))["user_id_access"])
        // The lock screen starts nothing for the stale invite.
        assertNull(shadowOf(lock).nextStartedActivity)
        val scan = Shop.drawer(staffMain, R.id.nav_switch_user_scan)
        assertEquals(SwitchUserScanActivity::class.java.name, scan.component!!.className)
        // The current code is fed the same way, and this time the lock screen must react.
        shadowOf(staffMain).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("code", code))
        Shop.idle()

        val stamped = stored(FirestorePath.pathDeviceAccess(), accessId)
        assertEquals(staffUid, stamped["user_id_access"])
        // Scanning also records when it happened.
        assertNotNull(stamped["scanned_at"])
        // the lock screen sees the scan and opens the cashier for the staff member
        assertEquals(MainActivity::class.java.name, Shop.nextStarted(lock).component!!.className)
        // The lock screen records the scanning staff member as the officer.
        assertEquals(staffUid, Shop.appSetting.userIdOfficer)
    }

    @Test
    fun ownerInvitesAStaffDeviceAndAcceptsIt() {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val branchId = Shop.appSetting.branchId
        val screen = Shop.start<DeviceAccessByOfficerActivity>(Shop.drawer(main, R.id.nav_access_by_officer_device)).get()
        val codeView = screen.findViewById<TextView>(R.id.v_access_code)
        // The access code arrives from the store after the screen starts.
        Shop.until { codeView.text.isNotEmpty() }
        // acknowledgeAfter waits for a new dialog; the staff user is seeded inside it so the
        // dialog can show that user's name.
        val row = acknowledgeAfter { staff("staff1", "Somsri"); acknowledge(codeView.text.toString(), "staff1") }
        // The screen's QR holds the same row id as its code, behind the da_ prefix.
        assertEquals("da_" + row.id, Shop.qr(screen.findViewById(R.id.v_image_qr_code)))

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("พนักงาน : Somsri", dialog.findViewById<TextView>(R.id.v_user_name).text.toString())
        // The positive button accepts the device.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Shop.until { screen.isFinishing }
        // After accepting, the screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(DeviceAccessState.owner_accept.name, accessState(row.id!!))
        // Acceptance makes the staff member an officer of the branch and adds the branch to the
        // user's branch_ids.
        assertEquals(UserRole.officer.name, stored(FirestorePath.pathBranchUser(branchId), "staff1")["role"])
        assertEquals(listOf(branchId), stored(FirestorePath.pathUser(), "staff1")["branch_ids"])
    }

    /**
     * Remembers the latest dialog before act, so an older dialog cannot end the wait; only a
     * different dialog that is showing does.
     */
    private fun acknowledgeAfter(act: () -> DeviceAccessRow): DeviceAccessRow {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        val row = act()
        Shop.until { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before && it.isShowing } }
        return row
    }

    @Test
    fun ownerRejectsOrStaffCancelsAndOnlyTheLatestCodeCounts() {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val branchId = Shop.appSetting.branchId
        staff("staff1", "Somsri")
        val screen = Shop.start<DeviceAccessByOfficerActivity>(Shop.drawer(main, R.id.nav_access_by_officer_device)).get()
        val codeView = screen.findViewById<TextView>(R.id.v_access_code)
        Shop.until { codeView.text.isNotEmpty() }
        val first = codeView.text.toString()
        // Reload must show a new code, while the first code's row stays in the store.
        screen.findViewById<Button>(R.id.btn_reload).performClick()
        Shop.until { codeView.text.toString() != first }

        // the old code is no longer listened to: acknowledging it asks nothing
        val before = ShadowAlertDialog.getLatestAlertDialog()
        // The owner's screen no longer listens to the replaced code, so the latest dialog stays
        // the same object.
        acknowledge(first, "staff1")
        Shop.idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === before)

        val row = acknowledgeAfter { acknowledge(codeView.text.toString(), "staff1") }
        // The neutral button rejects the device.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        Shop.until { screen.isFinishing }
        assertEquals(DeviceAccessState.owner_reject.name, accessState(row.id!!))
        // Rejecting creates no branch user for the staff member.
        assertFalse(stored(FirestorePath.pathBranchUser(branchId), "staff1").exists())

        // the staff device cancels its own request: the owner's screen closes
        val again = Shop.start<DeviceAccessByOfficerActivity>(Intent(Shop.app, DeviceAccessByOfficerActivity::class.java)).get()
        // A fresh owner screen makes a new invite for the cancel case.
        val againCode = again.findViewById<TextView>(R.id.v_access_code)
        Shop.until { againCode.text.isNotEmpty() }
        val service = DeviceAccessService()
        val pending = answer<DeviceAccessRow?> { service.findByAccessCode(againCode.text.toString(), it) }!!
        // The staff side cancels its pending row, and the owner's screen must finish and show a
        // toast.
        answer<Unit> { done -> service.cancelByOfficer(pending) { done(Unit) } }
        Shop.until { again.isFinishing }
        assertEquals("การเข้าใช้งานถูกยกเลิก", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theOwnersInviteScreenOutlivesItsInviteBeingCleanedUp() {
        // Deleting the invite document from under the screen's listener must not finish or crash
        // the screen.
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val screen = Shop.start<DeviceAccessByOfficerActivity>(Shop.drawer(main, R.id.nav_access_by_officer_device)).get()
        val codeView = screen.findViewById<TextView>(R.id.v_access_code)
        Shop.until { codeView.text.isNotEmpty() }
        val invite = answer<DeviceAccessRow?> { DeviceAccessService().findByAccessCode(codeView.text.toString(), it) }!!
        Shop.db.collection(FirestorePath.pathDeviceAccess()).document(invite.id!!).delete()
        Shop.idle()
        assertFalse(screen.isFinishing)
    }

    /** The owner's shop and an invite its screen made; returns the invite. */
    private fun ownerInvite(): DeviceAccessRow {
        // The owner shop is opened first, so uid and the settings belong to the owner when the
        // invite is made.
        Shop.open("owner", "Owner")
        val setting = Shop.appSetting
        return answer { DeviceAccessService().generateDeviceAccessByOfficerDevice(setting.businessId, setting.branchId, uid, it) }
    }

    private fun submitCode(scan: DeviceAccessScanActivity, code: String) {
        // the action bar's menu is built on the next frame
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        // The fill-code menu item is pressed before the code field is filled and submitted.
        scan.findViewById<View>(R.id.menu_fill_code).performClick()
        scan.findViewById<EditText>(R.id.v_check_code).setText(code)
        scan.findViewById<Button>(R.id.btn_submit_code).performClick()
        Shop.idle()
    }

    @Test
    fun staffJoinsTheOwnersBranchByCodeAndGoesBackToTheirOwn() {
        val invite = ownerInvite()
        val ownerBranch = Shop.appSetting.branchId
        // ownerBranch was read before the owner's settings are cleared.
        anotherDevice()
        val main = Shop.start<MainActivity>(Shop.open("staff", "Somsri"))
        val staffUid = uid
        val staffBranch = Shop.appSetting.branchId
        val request = Shop.drawer(main.get(), R.id.nav_scan_for_access_branch)
        val scan = Shop.start<DeviceAccessScanActivity>(request).get()
        submitCode(scan, invite.data.access_code!!)
        // The waiting view shows once the code is taken and the row is acknowledged.
        Shop.until { scan.findViewById<View>(R.id.v_waiting).visibility == View.VISIBLE }
        assertEquals(DeviceAccessState.officer_acknowledge.name, accessState(invite.id!!))
        assertEquals(staffUid, stored(FirestorePath.pathDeviceAccess(), invite.id!!)["user_id_access"])

        // the owner's screen accepts the acknowledged invite
        val service = DeviceAccessService()
        // The owner side reads the row again by id, so it carries the acknowledged state and the
        // staff id.
        val seen = answer<DeviceAccessRow?> { service.findById(invite.id, it) }!!
        answer<BranchRow> { service.accept(seen, null, it) }
        // Acceptance finishes the staff scan screen with success in its result.
        Shop.until { scan.isFinishing }
        val result = shadowOf(scan).resultIntent
        assertTrue(result.getBooleanExtra("success", false))
        // The staff device now works in the owner's branch and keeps the access id.
        assertEquals(ownerBranch, Shop.appSetting.branchId)
        assertEquals(invite.id, Shop.appSetting.deviceAccessId)
        // Hands the scan result back to the cashier as the framework would.
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, result)
        Shop.idle()

        val menu = main.get().findViewById<NavigationView>(R.id.nav_view).menu
        // Selects the back-to-my-branch item directly from the drawer menu.
        main.get().onNavigationItemSelected(menu.findItem(R.id.nav_back_to_my_branch))
        Shop.idle()
        assertEquals("", Shop.appSetting.deviceAccessId)
        // The staff member becomes the owner of their own shop again.
        assertEquals(staffUid, Shop.appSetting.userIdOwner)
        // The staff branch id comes back later, so it is waited for.
        Shop.until { Shop.appSetting.branchId == staffBranch }
    }

    @Test
    fun joiningIsRefusedForAWrongCodeOrAFullBranchUnlessTheOwnerSubscribed() {
        val invite = ownerInvite()
        val ownerUid = uid
        val ownerBranch = Shop.appSetting.branchId
        // the owner (admin) and one officer already work in the branch: the limit of 2 is reached
        Shop.db.collection(FirestorePath.pathBranchUser(ownerBranch)).document("staff0").set(BranchUser(UserRole.officer))
        anotherDevice()
        val main = Shop.start<MainActivity>(Shop.open("staff", "Somsri")).get()
        val scan = Shop.start<DeviceAccessScanActivity>(Shop.drawer(main, R.id.nav_scan_for_access_branch)).get()

        // An unknown code is refused with a toast.
        submitCode(scan, "not-a-code")
        Shop.until { ShadowToast.getTextOfLatestToast() == "ไม่สามารถเข้าใช้งานได้" }

        submitCode(scan, invite.data.access_code!!)
        // The full branch is refused, the invite keeps its state and the waiting view stays
        // hidden.
        Shop.until { ShadowToast.getTextOfLatestToast() == "พนักงานเกิน Limit" }
        assertEquals(DeviceAccessState.owner_invite.name, accessState(invite.id!!))
        assertEquals(View.GONE, scan.findViewById<View>(R.id.v_waiting).visibility)

        // once the owner has subscribed, the same code is taken
        Shop.db.collection(FirestorePath.pathUser()).document(ownerUid)
            .update("subscriptionData", mapOf("productId" to "pro_monthly", "orderId" to "GPA.1"))
        // Lets the owner's new subscription data reach this device before the same code is
        // submitted again.
        Shop.idle()
        submitCode(scan, invite.data.access_code!!)
        Shop.until { scan.findViewById<View>(R.id.v_waiting).visibility == View.VISIBLE }
        assertEquals(DeviceAccessState.officer_acknowledge.name, accessState(invite.id!!))
    }

    @Test
    fun ownerListsTheBranchStaffAndRemovesOne() {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val branchId = Shop.appSetting.branchId
        val ownerUid = uid
        // a staff member who joined the branch
        staff("staff1", "Somsri")
        // Joins a staff member to the branch through a full invite, acknowledge and accept.
        val invite = answer<DeviceAccessRow> { DeviceAccessService().generateDeviceAccessByOfficerDevice(Shop.appSetting.businessId, branchId, ownerUid, it) }
        answer<BranchRow> { DeviceAccessService().accept(acknowledge(invite.data.access_code!!, "staff1"), null, it) }

        val screen = Shop.start<BranchUserActivity>(Shop.drawer(main, R.id.nav_official)).get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // The list holds staff only: the owner, stored as admin, is not a row, and the title ends
        // with the count.
        Shop.until { list.adapter!!.itemCount == 1 }
        assertTrue(screen.title.toString().endsWith("[1]"))
        // Robolectric does not lay out the RecyclerView by itself, so it is measured and laid out
        // by hand to create the first row's view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        val row = list.getChildAt(0)
        assertEquals("Somsri", row.findViewById<TextView>(R.id.v_name).text.toString())
        assertEquals(UserRole.officer.name, row.findViewById<TextView>(R.id.v_role).text.toString())

        row.findViewById<View>(R.id.btn_delete).performClick()
        // Removal waits for the confirm button of the dialog the delete button opens.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.confirm_button).performClick()
        Shop.until { screen.title.toString().endsWith("[0]") && list.adapter!!.itemCount == 0 }
        // Removal deletes the branch user, empties the staff member's branch_ids and deletes their
        // device-access document.
        assertFalse(stored(FirestorePath.pathBranchUser(branchId), "staff1").exists())
        assertEquals(emptyList<String>(), stored(FirestorePath.pathUser(), "staff1")["branch_ids"])
        assertFalse(stored(FirestorePath.pathDeviceAccess(), invite.id!!).exists())
        // the owner (admin) stays in the branch
        assertEquals(UserRole.admin.name, stored(FirestorePath.pathBranchUser(branchId), ownerUid)["role"])
    }

    @Test
    fun securityCodeSetThenAskedWhenTheBusinessIsSaved() {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val code = Shop.start<SecurityCodeActivity>(Shop.drawer(main, R.id.nav_security_code)).get()
        // With no code stored yet, the old-code field is hidden.
        Shop.until { code.findViewById<View>(R.id.v_form_old).visibility == View.GONE }
        code.findViewById<EditText>(R.id.v_code_new).setText("2468")
        code.findViewById<Button>(R.id.btn_save).performClick()
        // The new code is stored as entered on the user document.
        Shop.until { stored(FirestorePath.pathUser(), uid)["security_code"] == "2468" }

        val business = Shop.start<BusinessActivity>(Shop.drawer(main, R.id.nav_business)).get()
        val name = business.findViewById<TextInputEditText>(R.id.v_name)
        Shop.until { name.text!!.isNotEmpty() }
        name.setText("Somchai Noodles")
        business.findViewById<Button>(R.id.btn_save).performClick()
        // Saving the business first asks for the security code in a dialog.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<TextInputEditText>(R.id.v_security_code).setText("2468")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Shop.until { business.isFinishing }
        assertEquals("Somchai Noodles", stored("business", Shop.appSetting.businessId)["name"])
        // The new name is kept both in the store and in the settings.
        assertEquals("Somchai Noodles", Shop.appSetting.businessName)
    }

    @Test
    fun wrongOrMissingCodesAndAnEmptyBusinessNameAreRefused() {
        val main = Shop.start<MainActivity>(Shop.open()).get()
        val users = Shop.db.collection(FirestorePath.pathUser())
        // Seeding a code makes the security screen ask for the old one.
        users.document(uid).update("security_code", "1111")
        Shop.idle()

        // the security code screen asks for the old code
        val screen = Shop.start<SecurityCodeActivity>(Shop.drawer(main, R.id.nav_security_code)).get()
        val old = screen.findViewById<EditText>(R.id.v_code_old)
        val new = screen.findViewById<EditText>(R.id.v_code_new)
        Shop.until { screen.findViewById<View>(R.id.v_form_old).visibility == View.VISIBLE }
        // A wrong old code marks both fields with errors, shows a toast and saves nothing.
        old.setText("9999")
        screen.findViewById<Button>(R.id.btn_save).performClick()
        Shop.idle()
        assertNotNull(old.error)
        assertNotNull(new.error)
        assertEquals("ไม่สามารถบันทึกรหัสผ่านใหม่ได้", ShadowToast.getTextOfLatestToast())
        // The right old code with a new one is accepted.
        old.setText("1111")
        new.setText("2222")
        screen.findViewById<Button>(R.id.btn_save).performClick()
        Shop.until { stored(FirestorePath.pathUser(), uid)["security_code"] == "2222" }

        // the currency screen sets a code too: it asks for the stored code, and for the new one before the next change
        val currency = Shop.start<CurrencyActivity>(Shop.drawer(main, R.id.nav_currency)).get()
        currency.findViewById<EditText>(R.id.v_code_new).setText("3333")
        currency.findViewById<Button>(R.id.btn_save).performClick()
        Shop.idle()
        // A new code alone is refused by an error on the old field, and the stored code stays.
        assertNotNull(currency.findViewById<EditText>(R.id.v_code_old).error)
        assertEquals("2222", stored(FirestorePath.pathUser(), uid)["security_code"])
        currency.findViewById<EditText>(R.id.v_code_old).setText("2222")
        currency.findViewById<Button>(R.id.btn_save).performClick()
        Shop.until { stored(FirestorePath.pathUser(), uid)["security_code"] == "3333" }
        // The next change is refused the same way, leaving 3333 stored.
        currency.findViewById<EditText>(R.id.v_code_new).setText("4444")
        currency.findViewById<Button>(R.id.btn_save).performClick()
        Shop.idle()
        assertNotNull(currency.findViewById<EditText>(R.id.v_code_old).error)
        assertEquals("3333", stored(FirestorePath.pathUser(), uid)["security_code"])

        // a wrong code keeps the business unsaved; the right code with no name is refused too
        val business = Shop.start<BusinessActivity>(Shop.drawer(main, R.id.nav_business)).get()
        // The name field fills from the store after the screen starts.
        val name = business.findViewById<TextInputEditText>(R.id.v_name)
        Shop.until { name.text!!.isNotEmpty() }
        val before = name.text.toString()
        name.setText("Other Name")
        business.findViewById<Button>(R.id.btn_save).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val input = dialog.findViewById<TextInputEditText>(R.id.v_security_code)
        // 2222 was replaced by 3333 above, so it is now wrong.
        input.setText("2222")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Shop.idle()
        // A wrong code keeps the dialog open with that error on the input.
        assertEquals("wrong code", input.error)
        assertTrue(dialog.isShowing)
        // A name of spaces only is refused even with the right code.
        name.setText("  ")
        input.setText("3333")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Shop.idle()
        assertNotNull(name.error)
        assertFalse(business.isFinishing)
        // Neither refused save changed the stored business name.
        assertEquals(before, stored("business", Shop.appSetting.businessId)["name"])
    }
}
