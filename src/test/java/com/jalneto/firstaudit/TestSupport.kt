package com.jalneto.firstaudit

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.preference.PreferenceManager
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader

/** The stand-in backend (stubs/backend/server.py) on a free loopback port, for one test. */
class Backend(name: String, vararg extraArgs: String) : Closeable {
    val store = File("target/backend/$name").apply { deleteRecursively(); mkdirs() }
    private val process: Process = ProcessBuilder(
        listOf("python3", "stubs/backend/server.py", "--port", "0", "--data", "stubs/backend/data.json",
            "--store", store.path) + extraArgs
    ).redirectError(File(store, "server.log")).start()
    val port: Int

    init {
        freshPrefs()
        val line = BufferedReader(InputStreamReader(process.inputStream)).readLine()
        port = line?.removePrefix("LISTENING ")?.trim()?.toIntOrNull()
            ?: throw IllegalStateException("backend did not start: $line")
    }

    val url get() = "http://127.0.0.1:$port"

    /** Points the app's backend setting (R.string.connection) at this server. */
    fun useInApp(base: String = url) {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.connection), base).commit()
    }

    override fun close() {
        process.destroy()
    }
}

/** The stand-in backend on a copy of its data file that [change] edits first. */
fun backendWith(name: String, change: (org.json.JSONObject) -> Unit): Backend {
    val data = org.json.JSONObject(File("stubs/backend/data.json").readText()).also(change)
    val file = File("target/backend/$name.json").apply { parentFile!!.mkdirs(); writeText(data.toString()) }
    return Backend(name, "--data", file.path)
}

/**
 * Statics outlive one test's App: the app's top-level `sharedPrefs` lazy (App.kt) would keep the first
 * test's store, and FileProvider its roots per authority, though each test has its own files dir.
 */
fun freshPrefs() {
    val lazy = Class.forName("com.jalneto.firstaudit.AppKt").getDeclaredField("sharedPrefs\$delegate")
        .apply { isAccessible = true }.get(null)
    lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, App.sharedPrefs)
    androidx.core.content.FileProvider::class.java.declaredFields
        .filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && Map::class.java.isAssignableFrom(it.type) }
        .forEach { it.isAccessible = true; (it.get(null) as MutableMap<*, *>).clear() }
}

/** Runs the main looper until [condition] holds; Volley answers on its own threads. */
fun idleUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("condition not reached in $timeoutMs ms", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Draws the activity's window into a PNG (robolectric.properties runs native graphics). */
fun screenshot(activity: Activity, path: String): File {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val out = File(path)
    out.parentFile.mkdirs()
    FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return out
}

/** Logs in through the login screen against [backend] and returns the Dashboard the app opens. */
fun login(backend: Backend, user: String = "auditor1", password: String = "geheim1"): android.app.Activity {
    backend.useInApp()
    val login = org.robolectric.Robolectric.buildActivity(
        com.jalneto.firstaudit.ui.activities.LoginActivity::class.java).setup().get()
    login.findViewById<android.widget.EditText>(R.id.editTxtUserName).setText(user)
    login.findViewById<android.widget.EditText>(R.id.editTxtPassword).setText(password)
    login.findViewById<android.widget.CheckBox>(R.id.checkBoxTerms).isChecked = true
    login.findViewById<android.view.View>(R.id.buttonLogin).performClick()
    var next: android.content.Intent? = null
    idleUntil { next = shadowOf(login).nextStartedActivity; next != null }
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(next!!.component!!.className) as Class<android.app.Activity>
    return org.robolectric.Robolectric.buildActivity(cls, next).setup().get()
}
