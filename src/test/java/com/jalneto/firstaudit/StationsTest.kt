/*
 * Tests browsing data sets and choosing stations against a local Backend started from named
 * fixtures. Each test logs in, walks from the dashboard to data sets, a tour and its stations by
 * clicking real views, and follows each started intent into the next activity. Results are checked
 * on screen through list items, and in the Realm store through krealmextensions queries. Effects
 * on the server are checked through the backend's server.log, or by direct http calls made with a
 * second user's token. Preferences are reset before every test.
 */
package com.jalneto.firstaudit

import android.Manifest
import android.app.*
import android.graphics.*
import android.view.*
import androidx.appcompat.widget.SearchView
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalneto.firstaudit.domain.model.*
import com.jalneto.firstaudit.dpModel.*
import com.jalneto.firstaudit.ui.activities.*
import com.vicpin.krealmextensions.*
import java.io.*
import org.json.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StationsTest {
    @org.junit.Before fun setUp() = freshPrefs()

    /**
     * Works on any activity with an R.id.DataSetList, including the children view.
     */
    private fun tourIds(a: Activity) = items<DataSetModelView>(a, R.id.DataSetList).map { it.tour.id }
    /**
     * Slugs starting with "__" are dropped, so a station with slugs "__x", "FL_002" and "Halle A
     * Werkstatt" yields just the last two names.
     */
    private fun slugs(a: FAAssignment) = a.faSlugs.filter { !it.slug.startsWith("__") }.map { it.name }
    /**
     * Soft-deleted assignments stay in the store, so they are filtered out here.
     */
    private fun assignments() = FAAssignment().queryAll().filter { !it.isDeleted }

    /** Dashboard "+" → data sets → tap tour 300 → its stations. */
    private fun openTour300(d: Activity): StationViewActivity {
        click(d, R.id.buttonCreateAssignment)
        val ds = follow<DataSetViewActivity>()
        // The row is found by tour id, so the test does not depend on the order of the list.
        row(ds, R.id.DataSetList, tourIds(ds).indexOf(300)).itemView.performClick()
        return follow()
    }

    private fun search(st: Activity, text: String) =
        st.findViewById<SearchView>(R.id.searchViewChooseAssignment).setQuery(text, false)

    private fun tapStation(st: Activity, slug: String) {
        // The first station whose slugs contain the value is chosen, and its list position is then
        // clicked.
        val pos = items<StationModelView>(st, R.id.RecyclerViewStation).indexOfFirst { slug in it.slugs }
        row(st, R.id.RecyclerViewStation, pos).itemView.performClick()
    }

    /**
     * SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
     * reflection and calling onRefresh triggers a refresh without simulating a swipe.
     */
    private fun refresh(ds: Activity) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(ds.findViewById(R.id.swipeRefreshDataSet)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    @Test
    fun dataSetsByChipRefreshAndChildren() = Backend("ds-list").use { b ->
        val d = login(b)
        click(d, R.id.buttonCreateAssignment)
        val ds = follow<DataSetViewActivity>()
        // Each chip filters the same list: the default shows 200 and 300, collaborative 400,
        // favorites 101, and the all chip restores the default before the refresh.
        assertEquals(listOf(200, 300), tourIds(ds))
        click(ds, R.id.chipCollaborative)
        assertEquals(listOf(400), tourIds(ds))
        click(ds, R.id.chipFavorites)
        assertEquals(listOf(101), tourIds(ds))
        click(ds, R.id.chipAllAssignment)

        refresh(ds)
        // The wait ends only when the log shows a second successful getprofile request and the
        // loading screen is gone, so the list is read after the reload.
        until { File(b.store, "server.log").readLines().count { "getprofile 200" in it } == 2 && ds.findViewById<View>(R.id.defaultLoadingScreen) == null }
        assertEquals(listOf(200, 300), tourIds(ds))

        row(ds, R.id.DataSetList, 0).itemView.performClick()
        // Tapping the first row, tour 200, must open its children 201 and 202.
        assertEquals(listOf(201, 202), tourIds(follow<DataSetChildrenViewActivity>()))
    }

    @Test
    fun emptyDataSetsFillOnRefreshWithOldApi() = Backend("ds-refresh-v1").use { b ->
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(str(R.string.connectWithAPI2Key), false).commit()
        val d = login(b, "auditor5", "neu/pass?5")
        // The stored JSON is rewritten with an empty tours array, so the data set list starts
        // empty and only the refresh can fill it.
        MapperExtensions.setJsonData(JSONObject(App.sharedPrefs!!.getValue("KEYJsonString", "")).put("tours", JSONArray()).toString()) { _, _, _ -> }
        click(d, R.id.buttonCreateAssignment)
        val ds = follow<DataSetViewActivity>()
        assertEquals(listOf<Int>(), tourIds(ds))
        refresh(ds)
        until { File(b.store, "server.log").readLines().count { "auditor5/neu%2Fpass%3F5 200" in it } == 2 && ds.findViewById<View>(R.id.defaultLoadingScreen) == null }
        assertEquals(listOf(200, 300), tourIds(ds))
    }

    @Test
    fun stationFromLiveStatusSearchCreatesAssignmentAndDownloadAll() = Backend("st-create").use { b ->
        val d = login(b)
        val st = openTour300(d)
        // Opening tour 300 stores three checkout values, each prefixed with the tour data id 1300.
        assertEquals(listOf("1300_FL_001", "1300_FL_002", "1300_FL_003"),
            FACheckoutData().queryAll().filter { it.tourDataId == 1300 }.map { it.checkoutValue })
        // The mixed-case query still matches exactly one station, the one at index 1.
        search(st, "werkSTATT")
        assertEquals(listOf(1), items<StationModelView>(st, R.id.RecyclerViewStation).map { it.index })
        tapStation(st, "FL_002")
        assertEquals(listOf("FL_002", "Halle A Werkstatt"), slugs(follow<DashboardActivity>().faAssignments!!.single()))
        // The second user's checkout of the same station, for tour data 1300 and checklist 505,
        // must report failure.
        assertTrue(http(b, "/web/v2/appconnect/checkout/auditor2/1300/505/1300_FL_002", token = token(b, "auditor2", "geheim2"))
            .contains("\"success\": 0")) // the station is now held

        search(st, "halle a") // "download all" takes only the filtered stations
        click(st, R.id.buttonDownloadAllStation)
        // "halle a" matches FL_001 and FL_002 and adds two assignments; with the earlier FL_002,
        // the sorted first slugs are FL_001, FL_002, FL_002 and the user owns three.
        assertEquals(listOf("FL_001", "FL_002", "FL_002"), follow<DashboardActivity>().faAssignments!!.map { it.faSlugs[0]!!.name }.sorted())
        assertEquals(3, FAUser().queryFirst { equalTo("username", "auditor1") }!!.faAssignment.size)
    }

    @Test
    fun tourWithNullShowColumnsStillCreatesAssignment() {
        // The fixture JSON is edited before the backend starts, setting tour 300's showcolumns to
        // JSON null.
        backendWith("st-nullcolumns") { data ->
            val tours = data.getJSONArray("tours")
            (0 until tours.length()).map { tours.getJSONObject(it) }.first { it.getInt("id") == 300 }.put("showcolumns", org.json.JSONObject.NULL)
        }.use { b ->
            tapStation(openTour300(login(b)), "FL_002")
            assertEquals(listOf("FL_002", "Halle A Werkstatt"), slugs(follow<DashboardActivity>().faAssignments!!.single()))
        }
    }

    @Test
    fun takenStationIsForcedAndUploadedOneConfirmed() = Backend("st-checkout").use { b ->
        val other = token(b, "auditor2", "geheim2")
        // Before this login, the second user holds FL_001 and has uploaded a result for FL_003.
        http(b, "/web/v2/appconnect/checkout/auditor2/1300/505/1300_FL_001", token = other)
        http(b, "/web/v2/appconnect/parse", """{"assignmentId":"x1","questions":[],"tourdata_id":1300,
            "checklistId":505,"station":[{"Geraet":"FL_003"}]}""", other)
        val d = login(b)
        val st = openTour300(d)
        tapStation(st, "FL_001")
        // Tapping the held station must show a dialog naming its holder; accepting it creates one
        // assignment.
        waitDialog("auditor2")
        answer()
        nextIntent()
        assertEquals(listOf("FL_001", "Halle A Eingang"), slugs(assignments().single()))
        tapStation(st, "FL_003")
        // An uploaded station asks for confirmation: declining keeps the count at 1, and accepting
        // the second time raises it to 2.
        waitDialog(str(R.string.station_alertBody_already_uploaded))
        answer(false)
        assertEquals(1, assignments().size)
        tapStation(st, "FL_003")
        waitDialog(str(R.string.station_alertBody_already_uploaded))
        answer()
        nextIntent()
        assertEquals(2, assignments().size)
    }

    private fun qrImage(text: String): String {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        // Each BitMatrix cell becomes one black or white pixel of a 300 by 300 bitmap, written as
        // a PNG temp file whose path is returned.
        for (x in 0 until 300) for (y in 0 until 300) bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        val f = File.createTempFile("qrcode", ".png")
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f.path
    }

    /** Barcode button → Dexter → scanner (camera stand-in reads the image) → result back on the Dashboard. */
    private fun scan(d: Activity, text: String) {
        // The image path is stored under cameraSourceImage before the barcode button is pressed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cameraSourceImage", qrImage(text)).commit()
        click(d, R.id.buttonBarcode)
        val scanIntent = nextIntent() // Dexter finds the permissions granted and asks nothing
        assertEquals(BarcodeScannerActivity::class.java.name, scanIntent.component!!.className)
        val sc = Robolectric.buildActivity(BarcodeScannerActivity::class.java, scanIntent).setup().get()
        val holder = shadowOf(sc.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        // The fake surface holder does not call surfaceCreated by itself, so each registered
        // callback is called here on a copy of the list.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        until { sc.isFinishing }
        // Once the scanner finishes, its result code and intent are delivered to the dashboard as
        // the result of the scan intent.
        shadowOf(d).receiveResult(scanIntent, shadowOf(sc).resultCode, shadowOf(sc).resultIntent)
    }

    @Test
    fun barcodeCreatesMatchingStationOrSaysNotFound() = Backend("st-barcode").use { b ->
        val d = login(b) as DashboardActivity
        // Both permissions are granted beforehand, so Dexter starts the scanner without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The lower-case code with a trailing ";extra" must still select station FL_002.
        scan(d, "fl_002;extra")
        assertEquals(listOf("FL_002", "Halle A Werkstatt"), slugs(d.faAssignments!!.single()))
        scan(d, "NO-SUCH-CODE")
        // An unknown code must show the not-found dialog and leave the single assignment
        // unchanged.
        waitDialog(str(R.string.assignment_alertBody_codeNotFound))
        assertEquals(1, assignments().size)
    }
}
