/*
 * Shared helpers for the dashboard-area Robolectric tests, plus the dashboard tests themselves.
 * The helpers drive the main looper against a wall-clock timeout and follow the activities the app
 * starts. They read alert dialogs and pull adapter lists out by reflection. They lay out lists at
 * a fixed size so view holders exist, and send touch drags. They also create assignments in Realm
 * for auditor1 and call the backend over plain HTTP. The tests cover tab filtering and slide
 * direction, the cached PDF template, opening an assignment, sending selected signed assignments
 * with failure reporting, swipe and delete-all, and the user file download.
 */
package com.jalneto.firstaudit

import android.app.*
import android.content.*
import android.os.*
import android.view.*
import android.view.animation.TranslateAnimation
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.dpModel.*
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.ui.activities.*
import com.vicpin.krealmextensions.*
import java.io.*
import java.net.*
import java.time.*
import java.util.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

// ---- shared by the tests of the dashboard area ----

val app get() = RuntimeEnvironment.getApplication()
/**
 * The shadow of the main looper; every helper below advances the app's UI work through it.
 */
fun main() = shadowOf(Looper.getMainLooper())

/** Like idleUntil, but lets the main looper's clock run, so delayed posts happen too. */
fun until(ms: Long = 15000, msg: () -> String = { "" }, ok: () -> Boolean) {
    // The timeout is wall-clock time, because each pass also sleeps for real so background threads
    // (network, Realm) can progress.
    val end = System.currentTimeMillis() + ms
    while (!ok()) {
        // msg() is built on every pass, not only on failure, so it should stay cheap.
        assertTrue("not reached in $ms ms " + msg(), System.currentTimeMillis() < end)
        // Each pass moves the looper's clock 50 ms, so posts delayed by up to ms also run. For
        // example, a 1500 ms post needs about 30 passes.
        main().idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}
/**
 * Runs the looper for at least ms of real time. It serves to wait for work that has no condition
 * to poll.
 */
fun idle(ms: Long) = System.currentTimeMillis().let { t -> until { System.currentTimeMillis() > t + ms } }

fun nextIntent(): Intent {
    var i: Intent? = null
    // nextStartedActivity removes the intent it returns, so each call takes the next started
    // activity only once.
    until { i = shadowOf(app).nextStartedActivity; i != null }
    return i!!
}
/** Builds the next activity the app starts. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> follow(): T = nextIntent().let { Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<T>, it).setup().get() }

fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
fun dialogText() = dialog()?.let { shadowOf(it).message?.toString() } ?: ""
/**
 * The dialog must be showing and contain text as a substring, so placeholder-filled strings from
 * str can be matched.
 */
fun waitDialog(text: String) = until(msg = { "dialog: " + dialogText() }) { dialog()?.isShowing == true && text in dialogText() }
fun answer(yes: Boolean = true) {
    // Fails with a NullPointerException if no dialog was ever shown. The idle afterwards lets the
    // button's handler finish its posted work.
    dialog()!!.getButton(if (yes) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
    main().idle()
}
fun str(id: Int, vararg args: Any?) = app.getString(id, *args)
fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { main().idle() }

/** The list an adapter shows (its first List field). */
@Suppress("UNCHECKED_CAST")
fun <T> items(a: Activity, id: Int): List<T> {
    val ad = a.findViewById<RecyclerView>(id).adapter ?: return emptyList()
    // Takes the first declared List field of the adapter class, so it depends on field order and
    // returns a copy that later adapter changes leave alone.
    return (ad.javaClass.declaredFields.first { List::class.java.isAssignableFrom(it.type) }.apply { isAccessible = true }.get(ad) as List<T>).toList()
}
fun row(a: Activity, id: Int, pos: Int): RecyclerView.ViewHolder {
    val rv = a.findViewById<RecyclerView>(id)
    // Idling first lets pending adapter updates reach the RecyclerView before the layout pass.
    main().idle()
    // A fixed 1080x4000 layout makes holders exist for the rows that fit. A position past that
    // height gives null and fails the !! below.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 4000)
    return rv.findViewHolderForAdapterPosition(pos)!!
}

/** A finger drag across [row] to the left, through the list's ItemTouchHelper. */
fun swipeLeft(rv: RecyclerView, row: View) {
    val t0 = SystemClock.uptimeMillis()
    fun touch(action: Int, x: Float, t: Long) = MotionEvent.obtain(t0, t0 + t, action, x, row.top + row.height / 2f, 0).also { rv.dispatchTouchEvent(it) }
    touch(MotionEvent.ACTION_DOWN, rv.width - 10f, 0)
    for (i in 1..10) touch(MotionEvent.ACTION_MOVE, rv.width - 10f - i * rv.width / 12f, i * 10L)
    touch(MotionEvent.ACTION_UP, 10f, 110)
}

/** Setup: an assignment of station [station] of tour [tourId] as the app makes it, held by auditor1. */
fun addAssignment(tourId: Int, station: Int = 0, edit: FAAssignment.() -> Unit = {}): FAAssignment {
    // The assignment is built from the JSON tour as the app builds it, with station as an index
    // into that tour. It then goes through edit before anything is stored.
    val a = AssignmentHelper.createAssignment(MapperExtensions.getJsonData().tours.first { it.id == tourId }, station)!!.apply(edit)
    // Storing happens by adding the assignment to auditor1's list and saving that user, so the
    // user must already exist, which means after login.
    FAUser().queryFirst { equalTo("username", "auditor1") }!!.apply { faAssignment.add(a) }.createOrUpdate()
    return a
}
fun stored(id: String) = FAAssignment().queryFirst { equalTo("id", id) }

/** A direct call to the stand-in backend, to set up what other users did. */
fun http(b: Backend, path: String, body: String = "", token: String? = null): String {
    // Setting doOutput makes HttpURLConnection send a POST, and the body is written even when
    // empty.
    val c = URL(b.url + path).openConnection() as HttpURLConnection
    c.doOutput = true
    token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
    c.outputStream.use { it.write(body.toByteArray()) }
    // Status codes of 400 and above are read from the error stream, so the body of a failing call
    // comes back instead of an exception.
    return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
}
fun token(b: Backend, user: String, pw: String) =
    JSONObject(http(b, "/web/v2/appconnect/login?grant_type=password", "username=$user&password=$pw")).getString("access_token")

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @org.junit.Before fun setUp() = freshPrefs()

    // The ids in the order the dashboard currently shows them.
    private fun ids(d: DashboardActivity) = d.faAssignments!!.map { it.id }
    /** Taps a tab; returns where the list's slide starts (read before the looper runs the animation). */
    private fun tab(d: DashboardActivity, id: Int): Float? {
        d.findViewById<View>(id).performClick()
        // The animation is read right after the click, before the looper runs it. It is null when
        // the click starts no slide.
        val anim = d.findViewById<View>(R.id.assignmentList).animation as TranslateAnimation? ?: return null
        // mFromXValue is private to TranslateAnimation, so reflection is the only way to read
        // where the slide starts.
        return TranslateAnimation::class.java.getDeclaredField("mFromXValue").apply { isAccessible = true }.getFloat(anim)
    }

    @Test
    fun tabsFilterByStateNewestFirst() = Backend("dash-tabs").use { b ->
        val d = login(b) as DashboardActivity
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.textViewLabelNoAssignment).visibility)
        // The createdAt values 1000 to 5000 fix the newest-first order that the assertions below
        // expect.
        val old = addAssignment(101) { createdAt = Date(1000) }
        val edit = addAssignment(101, 1) { state = "inbearbeitung"; createdAt = Date(2000) }
        val signed = addAssignment(300) { state = "inbearbeitung"; isSigned = true; createdAt = Date(3000) }
        val sent = addAssignment(300, 1) { state = "verschickt"; isSigned = true; createdAt = Date(4000) }
        val newest = addAssignment(300, 2) { createdAt = Date(5000) }
        // A deleted assignment is added so that every tab can be shown to leave it out.
        addAssignment(101) { isDeleted = true }
        val w = d.findViewById<View>(R.id.dashboardLayout).width.toFloat()

        // Moving to a tab further right slides the list in from +w, and moving back to the left
        // slides it in from -w.
        assertEquals(w, tab(d, R.id.radioButtonNewAssignment))
        assertEquals(listOf(newest.id, old.id), ids(d))
        assertEquals(w, tab(d, R.id.radioButtonEditAssignment))
        assertEquals(listOf(edit.id), ids(d))
        assertEquals(w, tab(d, R.id.radioButtonSignedAssignment))
        assertEquals(listOf(signed.id), ids(d))
        assertEquals(w, tab(d, R.id.radioButtonSentAssignment))
        assertEquals(listOf(sent.id), ids(d))
        assertEquals(-w, tab(d, R.id.radioButtonEditAssignment))
        assertEquals(-w, tab(d, R.id.radioButtonAllAssignment))
        // The All tab lists every assignment not deleted, whatever its state, newest createdAt
        // first.
        assertEquals(listOf(newest.id, sent.id, signed.id, edit.id, old.id), ids(d))
        assertEquals(View.GONE, d.findViewById<View>(R.id.textViewLabelNoAssignment).visibility)
    }

    @Test
    fun pdfTemplateIsKeptAndMissingOneAlerts() = Backend("dash-pdf").use { b ->
        login(b)
        // Login downloads the PDF template into the preferences, and the test waits until markup
        // ("<") has arrived.
        until { "<" in sharedPrefs.getValue(sharedPrefs.keyPdfTemplate, "") }
        b.close()
        // With the backend closed, a stored template means the dashboard shows no no-internet
        // alert.
        Robolectric.buildActivity(DashboardActivity::class.java).setup()
        idle(1500)
        assertFalse(dialogText().contains(str(R.string.Pdf_alertBody_noInternet)))
        // Emptying the stored template makes the next dashboard try a download, which fails with
        // the backend down and brings up the alert.
        sharedPrefs.putValue(sharedPrefs.keyPdfTemplate, "")
        Robolectric.buildActivity(DashboardActivity::class.java).setup()
        waitDialog(str(R.string.Pdf_alertBody_noInternet))
    }

    @Test
    fun openAssignmentDownloadsTermsFirst() = Backend("dash-open").use { b ->
        val d = login(b) as DashboardActivity
        // an assignment without checklist collapses its row; a normal one reusing that row shows again
        val bare = addAssignment(101) { faChecklist = null }
        d.reInitialRecycleView()
        // A row bound to an assignment without a checklist has zero height.
        assertEquals(0, row(d, R.id.assignmentList, 0).itemView.height)
        stored(bare.id)!!.apply { isDeleted = true }.createOrUpdate()
        val a = addAssignment(101)
        d.reInitialRecycleView()
        // The same row bound again to a normal assignment gets its height back, so binding has to
        // undo the collapse.
        assertTrue(row(d, R.id.assignmentList, 0).itemView.height > 0)
        row(d, R.id.assignmentList, 0).itemView.performClick()
        val detail = nextIntent()
        assertEquals(AssignmentDetailViewActivity::class.java.name to a.id, detail.component!!.className to detail.getStringExtra("AssignmentID"))
        // Opening the assignment has already downloaded the checklist's terms file to termsPath.
        assertTrue(File(stored(a.id)!!.faChecklist!!.termsPath!!).length() > 0)
        // without the server the download fails and the screen still opens
        File(stored(a.id)!!.faChecklist!!.termsPath!!).delete()
        b.close()
        row(d, R.id.assignmentList, 0).itemView.performClick()
        // The detail screen is started even after the terms download fails.
        assertEquals(a.id, nextIntent().getStringExtra("AssignmentID"))
    }

    @Test
    fun sendSelectedSignedAssignmentsAndListFailures() = Backend("dash-send").use { b ->
        val d = login(b) as DashboardActivity
        // Only signed, in-progress assignments with a service day are meant to be sent.
        val signed = { st: Int -> addAssignment(300, st) { isSigned = true; dayOfService = Date(); state = "inbearbeitung" } }
        val one = signed(0)
        val two = signed(1)
        val unsigned = addAssignment(101)
        d.reInitialRecycleView()
        // A long click starts selection mode, which shows the send button.
        assertTrue(row(d, R.id.assignmentList, 0).itemView.performLongClick())
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.buttonSendAllSelectedAssignments).visibility)
        click(d, R.id.buttonSelectAllAssignment)
        click(d, R.id.buttonSendAllSelectedAssignments)
        until { stored(one.id)!!.state == "verschickt" && stored(two.id)!!.state == "verschickt" }
        // The backend stores each received assignment as assignments/<id>.json, which proves the
        // upload arrived.
        assertTrue(File(b.store, "assignments/${one.id}.json").exists())
        assertEquals("unbearbeitet", stored(unsigned.id)!!.state)
        // After the run the send button is enabled again and all three assignments are still
        // listed.
        until { d.findViewById<View>(R.id.buttonSendAllSelectedAssignments).isEnabled && d.faAssignments!!.size == 3 }

        val three = signed(2)
        d.reInitialRecycleView()
        // Closing the backend makes this second send fail.
        b.close()
        row(d, R.id.assignmentList, 0).itemView.performLongClick()
        row(d, R.id.assignmentList, d.faAssignments!!.indexOfFirst { it.id == three.id }).itemView.performClick()
        click(d, R.id.buttonSendAllSelectedAssignments)
        waitDialog(str(R.string.connectionErrorSendEmailMessage)) // the web layer asks about a report first
        answer(false)
        // After the report question is declined, a dialog lists the assignments that failed, by
        // name.
        waitDialog(str(R.string.sendAllAssignmentAlertMessage))
        assertTrue(dialogText().contains(three.name!!))
        // A failed send leaves the state unchanged.
        assertEquals("inbearbeitung", stored(three.id)!!.state)
    }

    @Test
    fun swipeDeletesOneAndDeleteAllHidesAll() = Backend("dash-delete").use { b ->
        val d = login(b) as DashboardActivity
        val keep = addAssignment(101) { createdAt = Date(1000) }
        // With the later createdAt this assignment is row 0. Its signatures are cleared so it
        // counts as never signed.
        val gone = addAssignment(300) { createdAt = Date(2000); signature1 = null; signature2 = null } // never signed
        d.reInitialRecycleView()
        swipeLeft(d.findViewById(R.id.assignmentList), row(d, R.id.assignmentList, 0).itemView)
        waitDialog(str(R.string.assignment_alertBody_remove))
        assertTrue(dialogText().contains(gone.name!!))
        answer()
        // Removal by swipe takes the assignment out of Realm entirely, not just marking it
        // deleted.
        until { stored(gone.id) == null && ids(d) == listOf(keep.id) }

        click(d, R.id.buttonDeleteAll)
        answer()
        idle(1500)
        // Delete-all only sets isDeleted, so the record stays in Realm while the list empties.
        assertTrue(stored(keep.id)!!.isDeleted)
        assertTrue(d.faAssignments!!.isEmpty())
    }

    @Test
    fun userFileIsDownloadedAndOpened() = Backend("dash-userfile").use { b ->
        val d = login(b)
        // Counts Volley NetworkDispatcher threads, which shows whether the download started a
        // request queue of its own.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is com.android.volley.NetworkDispatcher } }
        val before = dispatchers()
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.buttonUserInfo).visibility)
        click(d, R.id.buttonUserInfo)
        val view = nextIntent()
        assertEquals(before, dispatchers()) // the download left no threads of its own
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.data.toString().endsWith("handbuch_auditor.pdf"))
        // The file is saved per user under filesDir/userFiles/<user>/attachment, and the "%PDF"
        // start shows real PDF bytes were written.
        assertTrue(File(app.filesDir, "userFiles/auditor1/attachment/handbuch_auditor.pdf").readText().startsWith("%PDF"))
    }
}

