package com.dradalio.posmojo

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Binder
import android.os.Bundle
import android.util.Base64
import android.widget.ImageView
import androidx.preference.PreferenceManager
import com.android.vending.billing.IInAppBillingService
import com.dradalio.posmojo.service.AppSetting
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files

/** The shop a test runs in: the stand-ins emptied, a Google user signed in, the app started as the launcher does. */
object Shop {

    val app get() = RuntimeEnvironment.getApplication()
    val appSetting get() = AppSetting(app)
    val db get() = FirebaseFirestore.getInstance()

    private val screens = ArrayList<ActivityController<*>>()

    /**
     * Closes the screens the last test left open (so none of them hears this test's sign-in or sign-out) and lets
     * their work end; then empties the document store, the file store, the settings and signs out.
     */
    fun reset() {
        screens.asReversed().forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
        screens.clear()
        var quiet = 0
        until { if (shadowOf(android.os.Looper.getMainLooper()).isIdle) quiet++ else quiet = 0; quiet >= 5 }
        FirebaseFirestore.resetForTests()
        FirebaseAuth.getInstance().signOut()
        FirebaseStorage.rootDir = Files.createTempDirectory("storage").toFile()
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        // Android creates the content providers the manifest declares as the app starts; Robolectric does not
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider::class.java)
        // the sounds play on Robolectric's media player, which needs to know how long a clip is
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        idle()
    }

    /** A Google id token as the sign-in service hands it over: a JWT whose claims name the account. */
    fun googleIdToken(account: String, name: String): String {
        fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return part("""{"alg":"none"}""") + "." + part("""{"sub":"$account","name":"$name","email":"$account@example.com"}""") + ".sig"
    }

    /** Signs [account] in through Firebase Auth with a Google credential, as LoginActivity's result does. */
    fun signIn(account: String = "owner", name: String = "Owner") {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(googleIdToken(account, name), null))
        idle()
    }

    /** Signs in and starts the launcher screen; returns once the start has opened the cashier (its Intent). */
    fun open(account: String = "owner", name: String = "Owner"): Intent {
        signIn(account, name)
        val splash = start<com.dradalio.posmojo.ui.SplashActivity>(Intent(app, com.dradalio.posmojo.ui.SplashActivity::class.java))
        // the splash finishes once it has started the cashier, and Android then destroys it: left open, it would
        // hear the next sign-in too and set up that user's shop a second time
        return nextStarted(splash.get()).also { splash.pause().stop().destroy(); screens.remove(splash) }
    }

    /** Waits for the next activity [from] starts (following background work) and returns its Intent. */
    fun nextStarted(from: Activity): Intent {
        val shadow = shadowOf(from)
        repeat(500) {
            idle()
            shadow.nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no activity was started")
    }

    /**
     * Makes Play billing answer paid: the billing service the library binds lists "sub200" among the owned
     * subscriptions. The cashier [main] then comes back to the front, asks billing again and the shop turns Pro.
     */
    fun paid(main: Activity) {
        val billing = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInAppBillingService::class.java)) { _, method, args ->
            if (method.name != "getPurchases") null
            else Bundle().apply { if (args[2] == "subs") putStringArrayList("INAPP_PURCHASE_DATA_LIST", arrayListOf("""{"productId":"sub200"}""")) }
        } as IInAppBillingService
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            ComponentName("com.android.vending", "InAppBillingService"), Binder().apply { attachInterface(billing, IInAppBillingService::class.java.name) })
        screens.single { it.get() === main }.pause().resume()
        until { !appSetting.isSubscriptionExpired() }
    }

    /** Picks [item] in the cashier's drawer and returns the Intent of the screen it opens. */
    fun drawer(main: com.dradalio.posmojo.ui.MainActivity, item: Int): Intent {
        shadowOf(main).clearNextStartedActivities()
        main.onNavigationItemSelected(main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).menu.findItem(item))
        return nextStarted(main)
    }

    /** Starts [intent]'s activity through its whole start-up, as the caller's startActivity would; the next reset closes it. */
    fun <T : Activity> start(intent: Intent): ActivityController<T> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().also { screens.add(it); idle() }
    }

    /** Runs the main looper, where Tasks, listeners and uiThread blocks answer. */
    fun idle() = ShadowLooper.idleMainLooper()

    /** Runs the main looper until [done] holds, letting background work (doAsync) go on between runs. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("the condition never held")
    }

    /** Reads the QR code an ImageView shows, or null while it shows none. */
    fun qr(view: ImageView): String? {
        val bitmap = (view.drawable as? BitmapDrawable)?.bitmap ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.copy(Bitmap.Config.ARGB_8888, false).getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return try {
            QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text
        } catch (e: Exception) {
            null
        }
    }

    fun tempFile(name: String): File = File(Files.createTempDirectory("out").toFile(), name)
}
