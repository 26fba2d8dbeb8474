// Stand-in for org.jetbrains.anko (anko-commons) async helpers, written from this app's callers.
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * What a doAsync task runs in: a weak reference to the object the task was started on, so a
 * finished activity can be collected while the background work is still going.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** Background threads for doAsync. Daemon threads, so they never keep a JVM alive. */
internal object AnkoBackground {
    private val counter = AtomicInteger()
    private val factory = ThreadFactory { r ->
        Thread(r, "anko-async-" + counter.incrementAndGet()).apply { isDaemon = true }
    }
    val executor: ExecutorService = Executors.newCachedThreadPool(factory)
}

internal fun isOnMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

/** Runs [block] now if this is the main thread, otherwise posts it to the main looper. */
internal fun runOnMainLooper(block: () -> Unit) {
    if (isOnMainThread()) block() else Handler(Looper.getMainLooper()).post { block() }
}

/**
 * Runs [task] on a background thread. A throwable from the task goes to [exceptionHandler] if
 * one is given; otherwise it is logged and left in the returned Future.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return AnkoBackground.executor.submit<Unit> {
        try {
            context.task()
        } catch (thr: Throwable) {
            if (exceptionHandler != null) {
                exceptionHandler(thr)
            } else {
                Log.e("AnkoAsync", "doAsync task failed", thr)
                throw thr
            }
        }
    }
}

/**
 * Runs [f] with the receiver on the UI thread (directly when already on it). Returns false, and
 * runs nothing, when the receiver has been garbage-collected.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    runOnMainLooper { f(ref) }
    return true
}

/**
 * Like [uiThread], for activities: nothing runs once the activity is gone or finishing, checked
 * both when called and again when the step reaches the UI thread.
 */
fun <T : Activity> AnkoAsyncContext<T>.activityUiThread(f: (T) -> Unit): Boolean {
    val activity = weakRef.get() ?: return false
    if (activity.isFinishing) return false
    runOnMainLooper {
        if (!activity.isFinishing) f(activity)
    }
    return true
}

/** Runs [f] on the UI thread with the receiver, or null if it has been collected meanwhile. */
fun <T> AnkoAsyncContext<T>.onComplete(f: (T?) -> Unit) {
    val ref = weakRef.get()
    runOnMainLooper { f(ref) }
}
