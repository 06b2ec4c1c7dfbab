/*
 * Runs the signed-out start flow end to end under Robolectric. The splash screen must launch
 * login, and a click on the Google button starts an activity for result with request code 8001.
 * The test then plays back Google's answer, after which login must open the main screen. At that
 * point the user must be signed in, and the app setting and the stored user and business documents
 * must agree with that user. setUp calls Shop.reset before each test so that state from another
 * test does not carry over.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.dradalio.posmojo.R
import com.dradalio.posmojo.Shop
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() = Shop.reset()

    @Test
    fun signedOutStartGoesToLoginWhoseGoogleResultSignsInAndOpensTheCashierOnANewShop() {
        val splash = Shop.start<SplashActivity>(Intent(Shop.app, SplashActivity::class.java))
        val login = Shop.nextStarted(splash.get())
        assertEquals(LoginActivity::class.java.name, login.component!!.className)

        val screen = Shop.start<LoginActivity>(login).get()
        screen.findViewById<android.view.View>(R.id.btn_login_google).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(8001, request.requestCode)
        // startActivityForResult is recorded among the plain started activities too, so this pops
        // the chooser and leaves the activity that login starts after the result as the next one
        // read.
        shadowOf(screen).nextStartedActivity // the Google account chooser

        // Google's account service answers request 8001 with the chosen account
        val account = GoogleSignInAccount.zaa("""{"id":"g-1","tokenId":"${Shop.googleIdToken("g-1", "Somchai")}",
            "email":"g-1@example.com","displayName":"Somchai","expirationTime":4102444800,
            "obfuscatedIdentifier":"g-1","grantedScopes":[]}""")
        val result = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        // receiveResult finds the request by its intent, so login's result handler runs with
        // request code 8001, RESULT_OK and the account above.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result)

        val main = Shop.nextStarted(screen)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val setting = Shop.appSetting
        assertEquals(uid, setting.userIdOwner)
        val user = com.dradalio.posmojo.firebase.stored("users", uid)
        // The new shop's branch must be the only branch listed on the stored user.
        assertEquals(setting.branchId, (user.get("branch_ids") as List<*>).single())
        assertNotNull(com.dradalio.posmojo.firebase.stored("business", setting.businessId).data)
    }
}
