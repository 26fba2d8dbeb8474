package com.jalneto.firstaudit

import android.view.View
import android.webkit.WebView
import com.jalneto.firstaudit.domain.model.StationModelView
import com.jalneto.firstaudit.domain.model.TodoModelView
import com.jalneto.firstaudit.domain.model.TodoPeriod
import com.jalneto.firstaudit.domain.model.TodoState
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FATodo
import com.jalneto.firstaudit.dpModel.MapperExtensions
import com.jalneto.firstaudit.helper.TodoHelper
import com.jalneto.firstaudit.ui.activities.AssignmentDetailViewActivity
import com.jalneto.firstaudit.ui.activities.DashboardActivity
import com.jalneto.firstaudit.ui.activities.ShiftBookActivity
import com.jalneto.firstaudit.ui.activities.StationViewActivity
import com.jalneto.firstaudit.ui.activities.TodoActivity
import com.vicpin.krealmextensions.queryAll
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TodoShiftBookTest {
    @org.junit.Before fun setUp() = freshPrefs()

    @Test
    fun shiftBookLogsInThenOpensBoard() = Backend("shiftbook").use { b ->
        val d = login(b)
        click(d, R.id.ShowShiftBookButton)
        val sb = follow<ShiftBookActivity>()
        val wv = sb.findViewById<WebView>(R.id.shiftBookWebView)
        val web = shadowOf(wv)
        assertEquals("${b.url}/web/login?&webview=true", web.lastLoadedUrl)
        web.webViewClient.onPageFinished(wv, web.lastLoadedUrl)
        assertEquals("document.getElementById('username').value = \"auditor1\";javascript:document.getElementById('password')" +
            ".value = \"geheim1\";document.forms[0].submit()", web.lastEvaluatedJavascript)
        web.webViewClient.onPageFinished(wv, "${b.url}/web/dashboard")
        assertEquals("${b.url}/web/shiftbook/overviewboard", web.lastLoadedUrl)
        web.webViewClient.onPageFinished(wv, web.lastLoadedUrl)
        assertNull(sb.findViewById<View>(R.id.defaultLoadingScreen))
        web.webViewClient.onPageFinished(wv, "${b.url}/web/other")
        waitDialog(str(R.string.connectionShiftBookErrorSendEmailMessage))
        answer(false)
        assertTrue(sb.isFinishing)
    }

    private fun todos(t: TodoActivity) = items<TodoModelView>(t, R.id.todoListRecycleView)

    private fun pickDay(t: TodoActivity, y: Int, m: Int, day: Int) {
        click(t, R.id.selectTodoDayButton)
        val picker = t.supportFragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog
        picker.onDayOfMonthSelected(y, m, day)
        picker.notifyOnDateListener()
        picker.dismiss()
        idle(100)
    }

    /** With the send button hidden by the configuration, the to-do button still opens the to-dos. */
    @Test
    fun todoListPerDayAndActingOnATodo() = Backend("todo").use { b ->
        val first = login(b)
        // The station list needs checkout rows: the stand-in's profile has none, a live status fetch brings them.
        click(first, R.id.buttonCreateAssignment)
        val ds = follow<android.app.Activity>()
        click(ds, R.id.chipFavorites)
        row(ds, R.id.DataSetList, 0).itemView.performClick()
        follow<StationViewActivity>()
        val config = JSONObject(sharedPrefs.getValue(sharedPrefs.keyAppConfiguration, "") as String)
        config.getJSONObject("enabled_modules").put("enable_hide_send_button", 1)
        MapperExtensions.setConfigurationData(config.toString())
        val d = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        assertEquals(View.GONE, d.findViewById<View>(R.id.radioButtonSentAssignment).visibility)
        click(d, R.id.buttonTodo)
        val t = follow<TodoActivity>()

        pickDay(t, 2025, Calendar.JANUARY, 15) // a Wednesday
        assertTrue(t.findViewById<android.widget.TextView>(R.id.tagTextView).text.endsWith(" 15.01.2025"))
        assertEquals(listOf(300 to TodoPeriod.WEEKLY, 101 to TodoPeriod.DAILY), todos(t).map { it.tourId to it.todoPeriod })
        assertTrue(todos(t)[0].station.endsWith("13.01.2025"))

        row(t, R.id.todoListRecycleView, 1).itemView.performClick()
        waitDialog(str(R.string.todoIsOldAlert))
        answer()
        val st = follow<StationViewActivity>()
        assertEquals(2, items<StationModelView>(st, R.id.RecyclerViewStation).size)
        row(st, R.id.RecyclerViewStation, 0).itemView.performClick()
        nextIntent()
        val a = FAAssignment().queryAll().single()
        val stored = FATodo().queryAll().single()
        assertEquals(TodoState.NEW.state, stored.state)
        assertEquals(a.id, stored.todoAssignments!!.single().id)

        pickDay(t, 2025, Calendar.JANUARY, 15)
        val todo = todos(t)[1]
        assertEquals(TodoState.NEW to a.id, todo.state to todo.assignmentId)
        row(t, R.id.todoListRecycleView, 1).itemView.performClick()
        answer()
        assertEquals(a.id, nextIntent().getStringExtra("AssignmentID"))

        // The reminder of tour 101 is dropped on the server: the stored to-do still lists with its tour and period.
        val json = JSONObject(sharedPrefs.getValue(sharedPrefs.keyJsonString, "") as String)
        val tours = json.getJSONArray("tours")
        for (i in 0 until tours.length()) tours.getJSONObject(i).put("notification", JSONObject.NULL)
        MapperExtensions.setJsonData(json.toString()) { _, _, _ -> }
        val day = Calendar.getInstance().apply { set(2025, Calendar.JANUARY, 15, 0, 0, 0); set(Calendar.MILLISECOND, 0) }
        val kept = TodoHelper(t).getTodoList("auditor1", day).single()
        assertEquals(101 to TodoPeriod.DAILY, kept.tourId to kept.todoPeriod)

        click(t, R.id.todoTodayTextView)
        assertTrue(t.findViewById<android.widget.TextView>(R.id.tagTextView).text.endsWith(
            java.text.SimpleDateFormat("dd.MM.yyyy").format(java.util.Date())))
    }

    /** The reminder rules: weekdays of daily tours, two-weekly steps. */
    @Test
    fun todoPeriods() = Backend("todo-periods").use { b ->
        val d = login(b)
        val helper = TodoHelper(d)
        fun on(y: Int, m: Int, day: Int) = helper.getTodoList("auditor1",
            Calendar.getInstance().apply { set(y, m, day, 0, 0, 0); set(Calendar.MILLISECOND, 0) })
        val monday = on(2025, Calendar.JANUARY, 13)
        assertEquals(listOf(101 to "07:30", 300 to "09:00"), monday.map { it.tourId to it.time.takeLast(5) }) // both due today
        assertEquals("", monday[1].station)
        assertEquals(listOf(300), on(2025, Calendar.JANUARY, 18).map { it.tourId }) // Saturday: no daily, weekly from Monday
        assertTrue(on(2024, Calendar.JANUARY, 5).isEmpty()) // before both reminders start
    }
}
