package com.dradalio.posmojo

import android.app.Activity
import android.content.Intent
import android.util.Base64
import androidx.preference.PreferenceManager
import com.dradalio.posmojo.service.AppSetting
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.nio.file.Files

/** The shop a test runs in: the stand-ins emptied, a Google user signed in, the app started as the launcher does. */
object Shop {

    val app get() = RuntimeEnvironment.getApplication()
    val appSetting get() = AppSetting(app)
    val db get() = FirebaseFirestore.getInstance()

    /** Empties the document store, the file store, the settings and signs out. */
    fun reset() {
        FirebaseFirestore.resetForTests()
        FirebaseAuth.getInstance().signOut()
        FirebaseStorage.rootDir = Files.createTempDirectory("storage").toFile()
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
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
        val splash = Robolectric.buildActivity(com.dradalio.posmojo.ui.SplashActivity::class.java).setup()
        return nextStarted(splash.get())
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

    /** Starts [intent]'s activity through its whole start-up, as the caller's startActivity would. */
    fun <T : Activity> start(intent: Intent): ActivityController<T> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().also { idle() }
    }

    /** Runs the main looper, where Tasks, listeners and uiThread blocks answer. */
    fun idle() = ShadowLooper.idleMainLooper()

    /** Runs the main looper until [done] holds, letting background work (doAsync) go on between runs. */
    fun until(done: () -> Boolean) {
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("the condition never held")
    }

    fun tempFile(name: String): File = File(Files.createTempDirectory("out").toFile(), name)
}
