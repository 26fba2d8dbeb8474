package com.jalneto.firstaudit

import android.view.*
import android.webkit.WebView
import com.jalneto.firstaudit.domain.model.*
import com.jalneto.firstaudit.dpModel.*
import com.jalneto.firstaudit.helper.TodoHelper
import com.jalneto.firstaudit.ui.activities.*
import com.vicpin.krealmextensions.*
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TodoShiftBookTest {
    /**
     * Statics from an earlier test's App would otherwise keep its preferences store and
     * FileProvider roots.
     */
    @org.junit.Before fun setUp() = freshPrefs()

    @Test
    fun shiftBookLogsInThenOpensBoard() = Backend("shiftbook").use { b ->
        val d = login(b)
        click(d, R.id.ShowShiftBookButton)
        val sb = follow<ShiftBookActivity>()
        val wv = sb.findViewById<WebView>(R.id.shiftBookWebView)
        val web = shadowOf(wv)
        assertEquals("${b.url}/web/login?&webview=true", web.lastLoadedUrl)
        // Finishing the login page injects the stored user and password and submits the first
        // form.
        web.webViewClient.onPageFinished(wv, web.lastLoadedUrl)
        assertEquals("document.getElementById('username').value = \"auditor1\";javascript:document.getElementById('password')" +
            ".value = \"geheim1\";document.forms[0].submit()", web.lastEvaluatedJavascript)
        // A finished dashboard page makes the activity load the overview board instead.
        web.webViewClient.onPageFinished(wv, "${b.url}/web/dashboard")
        assertEquals("${b.url}/web/shiftbook/overviewboard", web.lastLoadedUrl)
        web.webViewClient.onPageFinished(wv, web.lastLoadedUrl)
        assertNull(sb.findViewById<View>(R.id.defaultLoadingScreen))
        // Any other finished page counts as a failure; declining the dialog finishes the activity.
        web.webViewClient.onPageFinished(wv, "${b.url}/web/other")
        waitDialog(str(R.string.connectionShiftBookErrorSendEmailMessage))
        answer(false)
        assertTrue(sb.isFinishing)
    }

    private fun todos(t: TodoActivity) = items<TodoModelView>(t, R.id.todoListRecycleView)

    /**
     * m is zero-based, as Calendar's month fields are; the picker's date listener rebuilds the
     * list before idling.
     */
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
        login(b)
        // The stored configuration is edited and set again before a new Dashboard is built, so
        // that Dashboard reads the hidden send button.
        MapperExtensions.setConfigurationData(JSONObject(sharedPrefs.getValue(sharedPrefs.keyAppConfiguration, "") as String)
            .apply { getJSONObject("enabled_modules").put("enable_hide_send_button", 1) }.toString())
        val d = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        assertEquals(View.GONE, d.findViewById<View>(R.id.radioButtonSentAssignment).visibility)
        click(d, R.id.buttonTodo)
        val t = follow<TodoActivity>()

        pickDay(t, 2025, Calendar.JANUARY, 15) // a Wednesday
        assertTrue(t.findViewById<android.widget.TextView>(R.id.tagTextView).text.endsWith(" 15.01.2025"))
        // Tour 300 is weekly and still listed as due; its station text carries its own day, Monday
        // 13.01.2025.
        assertEquals(listOf(300 to TodoPeriod.WEEKLY, 101 to TodoPeriod.DAILY), todos(t).map { it.tourId to it.todoPeriod })
        assertTrue(todos(t)[0].station.endsWith("13.01.2025"))

        // The daily to-do has no assignment yet, so clicking it asks first and then opens its
        // stations.
        row(t, R.id.todoListRecycleView, 1).itemView.performClick()
        waitDialog(str(R.string.todoIsOldAlert))
        answer()
        val st = follow<StationViewActivity>()
        assertEquals(2, items<StationModelView>(st, R.id.RecyclerViewStation).size)
        row(st, R.id.RecyclerViewStation, 0).itemView.performClick()
        nextIntent()
        val a = FAAssignment().queryAll().single()
        val stored = FATodo().queryAll().single()
        // Starting from a station stores the to-do as NEW, linked to the one new assignment.
        assertEquals(TodoState.NEW.state to a.id, stored.state to stored.todoAssignments!!.single().id)

        pickDay(t, 2025, Calendar.JANUARY, 15)
        val todo = todos(t)[1]
        assertEquals(TodoState.NEW to a.id, todo.state to todo.assignmentId)
        // Now linked, the to-do opens that assignment, passing its id as the AssignmentID extra.
        row(t, R.id.todoListRecycleView, 1).itemView.performClick()
        answer()
        assertEquals(a.id, nextIntent().getStringExtra("AssignmentID"))

        // The rules: a daily tour on its weekdays only, a weekly one on its day and then as due until the next.
        fun on(day: Int) = TodoHelper(t).getTodoList("auditor1", Calendar.getInstance().apply { set(2025, 0, day, 0, 0, 0); set(Calendar.MILLISECOND, 0) })
        assertEquals(listOf(101 to "07:30", 300 to "09:00"), on(13).map { it.tourId to it.time.takeLast(5) }) // Monday
        assertEquals(listOf(300), on(18).map { it.tourId }) // Saturday
        // Calendar is lenient, so day -400 of January 2025 rolls back to 27 November 2023.
        assertTrue(on(-400).isEmpty()) // before the reminders start

        // The reminders are dropped on the server: the stored to-do still lists, with its tour and period.
        val json = JSONObject(sharedPrefs.getValue(sharedPrefs.keyJsonString, "") as String)
        val tours = json.getJSONArray("tours")
        // Clearing every tour's notification takes away the reminders; only the to-do stored
        // earlier should still be listed.
        for (i in 0 until tours.length()) tours.getJSONObject(i).put("notification", JSONObject.NULL)
        MapperExtensions.setJsonData(json.toString()) { _, _, _ -> }
        assertEquals(listOf(101 to TodoPeriod.DAILY), on(15).map { it.tourId to it.todoPeriod })

        click(t, R.id.todoTodayTextView)
        assertTrue(t.findViewById<android.widget.TextView>(R.id.tagTextView).text.endsWith(
            java.text.SimpleDateFormat("dd.MM.yyyy").format(java.util.Date())))
    }
}
