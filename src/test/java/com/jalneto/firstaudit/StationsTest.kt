package com.jalneto.firstaudit

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.view.SurfaceView
import androidx.appcompat.widget.SearchView
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalneto.firstaudit.domain.model.DataSetModelView
import com.jalneto.firstaudit.domain.model.StationModelView
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FACheckoutData
import com.jalneto.firstaudit.ui.activities.BarcodeScannerActivity
import com.jalneto.firstaudit.ui.activities.DashboardActivity
import com.jalneto.firstaudit.ui.activities.DataSetChildrenViewActivity
import com.jalneto.firstaudit.ui.activities.DataSetViewActivity
import com.jalneto.firstaudit.ui.activities.StationViewActivity
import com.vicpin.krealmextensions.queryAll
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StationsTest {
    @org.junit.Before fun setUp() = freshPrefs()

    private fun tourIds(a: Activity) = items<DataSetModelView>(a, R.id.DataSetList).map { it.tour.id }
    private fun slugs(a: FAAssignment) = a.faSlugs.map { it.name }
    private fun assignments() = FAAssignment().queryAll().filter { !it.isDeleted }

    /** Dashboard "+" → data sets → tap the tour with id [tourId]. */
    private fun openTour(d: Activity, tourId: Int): DataSetViewActivity {
        click(d, R.id.buttonCreateAssignment)
        val ds = follow<DataSetViewActivity>()
        row(ds, R.id.DataSetList, tourIds(ds).indexOf(tourId)).itemView.performClick()
        return ds
    }

    private fun search(st: Activity, text: String) =
        st.findViewById<SearchView>(R.id.searchViewChooseAssignment).setQuery(text, false)

    private fun tapStation(st: Activity, slug: String) {
        val pos = items<StationModelView>(st, R.id.RecyclerViewStation).indexOfFirst { slug in it.slugs }
        row(st, R.id.RecyclerViewStation, pos).itemView.performClick()
    }

    @Test
    fun dataSetsByChipRefreshAndChildren() = Backend("ds-list").use { b ->
        val d = login(b)
        click(d, R.id.buttonCreateAssignment)
        val ds = follow<DataSetViewActivity>()
        assertEquals(listOf(200, 300), tourIds(ds))
        click(ds, R.id.chipCollaborative)
        assertEquals(listOf(400), tourIds(ds))
        click(ds, R.id.chipFavorites)
        assertEquals(listOf(101), tourIds(ds))
        click(ds, R.id.chipAllAssignment)

        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(ds.findViewById(R.id.swipeRefreshDataSet)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        until { File(b.store, "server.log").readLines().count { it.contains("getprofile 200") } == 2 &&
                ds.findViewById<android.view.View>(R.id.defaultLoadingScreen) == null }
        assertEquals(listOf(200, 300), tourIds(ds))

        row(ds, R.id.DataSetList, 0).itemView.performClick()
        val children = follow<DataSetChildrenViewActivity>()
        assertEquals(listOf(201, 202), tourIds(children))
    }

    @Test
    fun stationFromLiveStatusSearchCreatesAssignment() = Backend("st-create").use { b ->
        val d = login(b)
        openTour(d, 300)
        val st = follow<StationViewActivity>()
        assertEquals(listOf("FL_001", "FL_002", "FL_003"),
            FACheckoutData().queryAll().filter { it.tourDataId == 1300 }.map { it.checkoutValue })
        search(st, "werkSTATT")
        assertEquals(listOf(1), items<StationModelView>(st, R.id.RecyclerViewStation).map { it.index })
        tapStation(st, "FL_002")
        val dash = follow<DashboardActivity>()
        val a = dash.faAssignments!!.single()
        assertEquals(listOf("FL_002", "Halle A Werkstatt"), slugs(a))
        val rows = org.json.JSONArray(http(b, "/web/v2/appconnect/stations/auditor1/1300/505", token = token(b, "auditor1", "geheim1")))
        assertEquals("1", rows.getJSONObject(1).getString("__checkout_status"))
    }

    @Test
    fun takenStationIsForcedAndUploadedOneConfirmed() = Backend("st-checkout").use { b ->
        val other = token(b, "auditor2", "geheim2")
        http(b, "/web/v2/appconnect/checkout/auditor2/1300/505/FL_001", token = other)
        http(b, "/web/v2/appconnect/parse", """{"assignmentId":"x1","questions":[],"tourdata_id":1300,
            "checklistId":505,"station":[{"Geraet":"FL_003"}]}""", other)
        val d = login(b)
        openTour(d, 300)
        val st = follow<StationViewActivity>()
        tapStation(st, "FL_001")
        waitDialog("auditor2")
        answer()
        nextIntent()
        assertEquals(listOf("FL_001", "Halle A Eingang"), slugs(assignments().single()))
        tapStation(st, "FL_003")
        waitDialog(str(R.string.station_alertBody_already_uploaded))
        answer(false)
        assertEquals(1, assignments().size)
        tapStation(st, "FL_003")
        waitDialog(str(R.string.station_alertBody_already_uploaded))
        answer()
        nextIntent()
        assertEquals(2, assignments().size)
    }

    @Test
    fun downloadAllCreatesOnlyFilteredStations() = Backend("st-all").use { b ->
        val d = login(b)
        openTour(d, 300)
        val st = follow<StationViewActivity>()
        search(st, "halle a")
        click(st, R.id.buttonDownloadAllStation)
        val dash = follow<DashboardActivity>()
        assertEquals(setOf("FL_001", "FL_002"), dash.faAssignments!!.map { it.faSlugs[0]!!.name }.toSet())
    }

    private fun qrImage(text: String): String {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        val f = File.createTempFile("qrcode", ".png")
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f.path
    }

    /** Barcode button → Dexter → scanner (camera stand-in reads the image) → result back on the Dashboard. */
    private fun scan(d: Activity, text: String) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cameraSourceImage", qrImage(text)).commit()
        click(d, R.id.buttonBarcode)
        var scanIntent = nextIntent()
        if (scanIntent.component!!.className.contains("Dexter")) { // Dexter's own screen, when it has to ask
            Robolectric.buildActivity(Class.forName(scanIntent.component!!.className) as Class<Activity>, scanIntent).setup()
            scanIntent = nextIntent()
        }
        assertEquals(BarcodeScannerActivity::class.java.name, scanIntent.component!!.className)
        val sc = Robolectric.buildActivity(BarcodeScannerActivity::class.java, scanIntent).setup().get()
        val holder = shadowOf(sc.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        until { sc.isFinishing }
        shadowOf(d).receiveResult(scanIntent, shadowOf(sc).resultCode, shadowOf(sc).resultIntent)
    }

    @Test
    fun barcodeCreatesMatchingStationOrSaysNotFound() = Backend("st-barcode").use { b ->
        val d = login(b) as DashboardActivity
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        scan(d, "fl_002;extra")
        assertEquals(listOf("FL_002", "Halle A Werkstatt"), slugs(d.faAssignments!!.single()))
        scan(d, "NO-SUCH-CODE")
        waitDialog(str(R.string.assignment_alertBody_codeNotFound))
        assertEquals(1, assignments().size)
    }
}
