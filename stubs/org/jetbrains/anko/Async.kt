// Stand-in for Anko's async helpers (org.jetbrains.anko, not served here): doAsync runs a block on a
// background thread pool; uiThread/activityUiThread post back to the main looper while the receiver lives.
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService =
    Executors.newCachedThreadPool { r -> Thread(r, "doAsync").apply { isDaemon = true } }
private fun postToMain(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)

/** Runs [task] off the main thread. An exception the task throws is rethrown on the main thread. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            postToMain { throw e }
            throw e
        }
    }
}

/** Posts [f] to the main thread if the receiver is still alive; returns whether it was posted. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    postToMain { f(receiver) }
    return true
}

/** Like [uiThread], but only while the activity is alive and not finishing. */
fun <T : Activity> AnkoAsyncContext<T>.activityUiThread(f: (T) -> Unit): Boolean {
    val activity = weakRef.get() ?: return false
    if (activity.isFinishing) return false
    postToMain { f(activity) }
    return true
}
