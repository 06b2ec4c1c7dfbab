// Stand-in for Firebase Auth (not served here): a local sign-in service. It signs in a user made
// from the credential it is given, keeps currentUser, tells AuthStateListeners (on add and on each
// change, on the main looper) and signs out. Results come as real play-services Tasks.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    val uid: String?
        get() = currentUser?.uid

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    /** The new listener hears the present state once, as soon as the main looper runs. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        onMain { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    /** The user is made on the main looper; listeners hear of it before the task completes. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        onMain {
            try {
                currentUser = FirebaseUser.from(credential)
                notifyListeners()
                source.setResult(AuthResult())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    fun signOut() {
        currentUser = null
        onMain { notifyListeners() }
    }

    private fun notifyListeners() = listeners.forEach { it.onAuthStateChanged(this) }

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
