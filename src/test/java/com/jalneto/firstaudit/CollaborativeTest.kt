/*
 * Robolectric tests of the collaborative station flow, each against its own Backend instance.
 * Before the app user acts, a second auditor changes station states through direct HTTP calls to
 * the app-connect API. The first user then logs in, opens the single collaborative data set (tour
 * 400) and taps stations. One test checks the status icons and that a checkout stores the
 * assignment with scaled signatures, the contact slug and the images. The other checks the dialog
 * that each blocked state shows.
 */
package com.jalneto.firstaudit

import android.app.*
import android.graphics.*
import com.jalneto.firstaudit.domain.model.*
import com.jalneto.firstaudit.dpModel.*
import com.jalneto.firstaudit.ui.activities.*
import com.vicpin.krealmextensions.*
import java.io.*
import java.util.Base64
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class CollaborativeTest {
    @org.junit.Before fun setUp() = freshPrefs()
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    private val api = "/web/v2/appconnect/"

    // Reads the station list out of the collaborative RecyclerView's adapter through the shared
    // items helper.
    private fun stations(c: Activity) = items<CollaborativeStationModelView>(c, R.id.RecyclerViewCollaborativeStation)

    // Goes from the dashboard to the station screen and returns only once all four stations of the
    // data set are listed, so callers can index rows right away.
    private fun openStations(d: Activity): CollaborativeStationsActivity {
        click(d, R.id.buttonCreateAssignment)
        val ds = follow<Activity>()
        click(ds, R.id.chipCollaborative)
        assertEquals(400, items<DataSetModelView>(ds, R.id.DataSetList).single().tour.id)
        row(ds, R.id.DataSetList, 0).itemView.performClick()
        val c = follow<CollaborativeStationsActivity>()
        until { stations(c).size == 4 }
        return c
    }

    // Maps a station id to its current row, because the list order does not follow the ids.
    private fun tap(c: Activity, id: Int) =
        row(c, R.id.RecyclerViewCollaborativeStation, stations(c).indexOfFirst { it.station.id == id }).itemView.performClick()

    /** Another auditor checks station [id] out (and optionally in, signed with [sign], or finishes it). */
    private fun other(b: Backend, id: Int, then: String? = null, sign: String = png) {
        // The second auditor gets its own token, so every call below acts on that user's behalf,
        // not the logged-in app user's.
        val t = token(b, "auditor2", "geheim2")
        val aid = JSONObject(http(b, "${api}checkOutFor/400/$id", token = t)).getJSONObject("assignment").getString("id")
        // With then left null the station stays checked out by the second auditor. "checkIn"
        // returns it signed, and "finish" closes it.
        when (then) {
            "checkIn" -> {
                // Only the first signature takes [sign]; the second is always the small built-in
                // PNG.
                http(b, "${api}checkInAssignment/$aid", """{"isSigned":true,"firstSignedImageString":"$sign",
                    "secondSignedImageString":"$png","contactName":"Frau Neu","questions":[]}""", t)
                http(b, "${api}checkInAssignmentCompleted/$aid", token = t)
            }
            "finish" -> http(b, "${api}setIsFinish/$aid", token = t)
        }
    }

    @Test
    fun listAndCheckOutWithImagesAndSignatures() = Backend("co-checkout").use { b ->
        // a 600x300 signature is saved at 400 wide, its height scaled alike
        val wide = ByteArrayOutputStream().also { Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The 600x300 bitmap becomes the first signature of station 1, so the later size check
        // reads a scaled copy of it.
        other(b, 1, "checkIn", Base64.getEncoder().encodeToString(wide.toByteArray()))
        val d = login(b)
        val c = openStations(d)
        assertEquals(listOf(R.drawable.ic_colabicon_arrowright, R.drawable.ic_colabicon_circle,
            R.drawable.ic_colabicon_triangle, R.drawable.ic_colabicon_circle), stations(c).map { it.statusLightsColor!!.second })
        tap(c, 1)
        val dash = follow<DashboardActivity>()
        val a = dash.faAssignments!!.single()
        assertEquals(1, a.type)
        assertTrue(a.isCheckedOut)
        assertTrue(File(a.signature1!!).length() > 0 && File(a.signature2!!).length() > 0)
        // The stored width of 400 is 600 divided by 1.5, so the height becomes 300 / 1.5 = 200.
        assertEquals(400 to 200, BitmapFactory.decodeFile(a.signature1).let { it.width to it.height })
        assertEquals("Frau Neu", a.faSlugs.first { it.slug == "Verantwortlich" }.name)
        val image = a.faChecklist!!.faQuestions.flatMap { q -> q.faAnswers.flatMap { it.faImage } }.single()
        assertTrue(File(image.path!!).length() > 0)
    }

    @Test
    fun blockedStatesExplainThemselves() = Backend("co-blocked").use { b ->
        other(b, 2)
        other(b, 4, "finish")
        val d = login(b)
        val c = openStations(d)
        tap(c, 2)
        waitDialog(str(R.string.collaborative_alertBody_begin_edited, "Bernd", "Krause"))
        tap(c, 3)
        waitDialog(str(R.string.collaborative_alertBody_assignment_hold_by_webapp))
        // Station 1 was checked back in during setup, so it is checked out again here to reach the
        // in-process dialog.
        other(b, 1)
        tap(c, 1)
        waitDialog(str(R.string.collaborative_alertBody_in_process, "Bernd Krause"))
        tap(c, 4)
        waitDialog("neu angelegt")
        // Accepting the "neu angelegt" dialog makes a new assignment for station 4 and leaves for
        // the dashboard.
        answer()
        follow<DashboardActivity>()
        // A new instance with the same intent loads the list again, so station 4's changed state
        // (4) shows.
        val again = org.robolectric.Robolectric.buildActivity(CollaborativeStationsActivity::class.java, c.intent).setup().get()
        until { stations(again).firstOrNull { it.station.id == 4 }?.station?.state == 4 }
        tap(again, 4)
        waitDialog(str(R.string.collaborative_alertBody_assignment_on_device))
        // Declining keeps the assignment count at the one made by the earlier accepted dialog.
        answer(false)
        assertEquals(1, FAAssignment().queryAll().size)
    }
}
