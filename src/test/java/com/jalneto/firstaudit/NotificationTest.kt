/*
 * Tests tour reminders: which alarms login, refresh and boot schedule and at what repeat
 * intervals, when AlarmReceiver posts a notification, where tapping it leads, and how a failed
 * login from a reminder posts one again. scheduled() reads Robolectric's alarm list keyed by each
 * PendingIntent's request code, which the tests treat as the tour index. fire() copies an alarm's
 * saved intent, overrides its timing extras and calls AlarmReceiver.onReceive directly, so no time
 * has to pass. now() avoids the last seconds of a minute, because the receiver tests compare hour
 * and minute.
 */
package com.jalneto.firstaudit

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jalneto.firstaudit.dpModel.MapperExtensions
import com.jalneto.firstaudit.notification.AlarmReceiver
import com.jalneto.firstaudit.notification.NotificationUtils
import com.jalneto.firstaudit.ui.activities.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NotificationTest : LoginKit() {
    /**
     * Getters, so each read asks the current test's application.
     */
    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    /**
     * One day in milliseconds, the unit of AlarmManager intervals.
     */
    private val day = 24 * 3600 * 1000L

    /** Request code (tour index) → alarm. */
    private fun scheduled() = shadowOf(alarmManager).scheduledAlarms.associateBy { shadowOf(it.operation).requestCode }

    /**
     * Cancels through each alarm's own PendingIntent, so later checks see only alarms scheduled
     * anew.
     */
    private fun clearAlarms() = shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation) }

    /** Delivers the alarm of tour [index] as if its tour started at [start] with [days], [period] and [end]. */
    private fun fire(index: Int, start: Calendar, days: String = "1x1x1x1x1x1x1", period: Int = 1, end: Float = 24f) {
        // Starts from the intent the alarm would deliver, so !! fails when the tour index has no
        // alarm. The start time is packed as hour plus minute/100: 7:30 gives 7.3f.
        // NotificationTime holds the full timestamp in the same pattern as the tour dates.
        val intent = Intent(shadowOf(scheduled()[index]!!.operation).savedIntent)
            .putExtra("StartNotificationTime", (start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE) * 0.01).toFloat())
            .putExtra("NotificationTime", SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS", Locale.getDefault()).format(start.time))
            .putExtra("NotificationDays", days).putExtra("NotificationPeriod", period).putExtra("EndNotificationTime", end)
        // The alarm must target AlarmReceiver; onReceive is then called directly and runs
        // synchronously.
        assertEquals(AlarmReceiver::class.java.name, intent.component!!.className)
        AlarmReceiver().onReceive(app, intent)
    }

    /**
     * The notification with that id among the active ones, or null when none is showing.
     */
    private fun shown(id: Int): Notification? = notifications.activeNotifications.firstOrNull { it.id == id }?.notification

    /**
     * At second 55 or later it sleeps six seconds and reloads the time, so the minute does not
     * roll over while a test fires at now. For example, 10:14:57 becomes about 10:15:03.
     */
    private fun now() = Calendar.getInstance().also {
        if (it.get(Calendar.SECOND) >= 55) { Thread.sleep(6000); it.timeInMillis = System.currentTimeMillis() }
    }

    /**
     * Works on a clone, so the base Calendar is left unchanged.
     */
    private fun Calendar.plus(field: Int, amount: Int) = (clone() as Calendar).apply { add(field, amount) }

    @Test
    fun remindersScheduledAfterLoginRefreshAndBoot() {
        Backend("reminders").use { b ->
            login(b)
            // tours 101 (daily) and 300 (weekly) are tour index 0 and 4 for auditor1
            assertEquals(mapOf(0 to day, 4 to 7 * day), scheduled().mapValues { it.value.interval })
            // The daily alarm wakes the device at a wall-clock time.
            assertEquals(AlarmManager.RTC_WAKEUP, scheduled()[0]!!.type)
            // leitung sees only 101 and 300: the alarm of the old index 4 is cancelled
            login(b, "leitung", "geheim3")
            // Indexes follow the tour list of the logged-in user, so the same two tours now sit at
            // 0 and 1.
            assertEquals(setOf(0, 1), scheduled().keys)

            clearAlarms()
            // The refresh listener sits in a private field. It is read by reflection and called as
            // a pull-to-refresh would call it. Rescheduling may finish later, hence the wait.
            val swipe = Robolectric.buildActivity(DataSetViewActivity::class.java).setup().get()
                .findViewById<SwipeRefreshLayout>(R.id.swipeRefreshDataSet)
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            idleUntil { scheduled().keys == setOf(0, 1) }

            clearAlarms()
            val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
            // The manifest must register AlarmReceiver for boot broadcasts. onReceive then
            // reschedules before it returns, with no wait needed.
            assertTrue(app.packageManager.queryBroadcastReceivers(boot, 0).any { it.activityInfo.name == AlarmReceiver::class.java.name })
            AlarmReceiver().onReceive(app, boot)
            assertEquals(setOf(0, 1), scheduled().keys)
        }
    }

    @Test
    fun periodsGiveTheirRepeatIntervals() {
        // Period codes; each code's place in this list is the key that scheduled() uses for its
        // alarm.
        val periods = listOf(1, 2, 3, 4, 5, 6, 10, 11, 0)
        val tours = periods.joinToString(",") {
            """{"id":$it,"name":"T$it","period":$it,"notification_days":"1x1x1x1x1x1x1","notification":{"date":"2024-01-08 07:30:00.0000"}}"""
        }
        // Loads the tours without a login; the callback is ignored.
        MapperExtensions.setJsonData("""{"configuration_number":1,"user":{"username":"u"},"tours":[$tours]}""") { _, _, _ -> }
        NotificationUtils().setNotification(app)
        // The monthly interval is the length of the current month, for example 31 days in a 31-day
        // month.
        val monthDays = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)
        // Index to interval: code 1 is daily, 2 weekly, 3 monthly, 5 two hours, 6 one hour, 10 two
        // weeks and 11 six weeks (42 days). Code 4 is yearly at 365 or 366 days, and code 0
        // schedules nothing.
        assertEquals(listOf(day, 7 * day, monthDays * day, 2 * 3600_000L, 3600_000L, 14 * day, 42 * day),
            listOf(0, 1, 2, 4, 5, 6, 7).map { scheduled()[it]!!.interval })
        assertTrue(scheduled()[3]!!.interval / day in 365..366)
        assertNull(scheduled()[8])
        // The first trigger keeps fields of the tour date: the day, hour and minute for the
        // monthly tour, the month and day for the yearly one.
        val monthly = Calendar.getInstance().apply { timeInMillis = scheduled()[2]!!.triggerAtTime }
        val yearly = Calendar.getInstance().apply { timeInMillis = scheduled()[3]!!.triggerAtTime }
        assertEquals(listOf(8, 7, 30), listOf(Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE).map { monthly.get(it) })
        assertEquals(listOf(Calendar.JANUARY, 8), listOf(yearly.get(Calendar.MONTH), yearly.get(Calendar.DAY_OF_MONTH)))
    }

    @Test
    fun setupSchedulesFromNowOnAndCancelsTheLastRunsAlarms() {
        // A start one minute in the past, so today's time has already gone.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS", Locale.getDefault()).format(now().plus(Calendar.MINUTE, -1).time)
        // A null entry writes JSON null for notification_days; any other value becomes a quoted
        // string.
        fun setUp(vararg days: String?) {
            val tours = days.withIndex().joinToString(",") { (i, d) ->
                """{"id":$i,"name":"T$i","period":1,"notification_days":${d?.let { "\"$it\"" }},"notification":{"date":"$date"}}"""
            }
            MapperExtensions.setJsonData("""{"configuration_number":1,"user":{"username":"u"},"tours":[$tours]}""") { _, _, _ -> }
            NotificationUtils().setNotification(app)
        }
        // a daily time already past today first comes tomorrow
        setUp("1x1x1x1x1x1x1")
        // The first trigger lies ahead of now rather than in the past.
        assertTrue(scheduled()[0]!!.triggerAtTime > System.currentTimeMillis())
        // the last run's single alarm goes; a tour without days gets none, the next one still does
        setUp(null, "1x1x1x1x1x1x1")
        // The second run cancels the first run's alarm at index 0, gives the tour without days
        // none, and still schedules index 1.
        assertEquals(setOf(1), scheduled().keys)
    }

    @Test
    fun reminderPostsOnlyOnFlaggedDaysInsideItsWindow() {
        Backend("receiver").use { b ->
            login(b)
            val now = now()
            val today = LocalDate.now().dayOfWeek.value - 1 // Monday first
            // only today, or every day but today
            fun days(onlyToday: Boolean) = (0..6).joinToString("x") { if ((it == today) == onlyToday) "1" else "0" }

            // days joins seven flags with x, Monday first. With today = 2, days(true) is
            // 0x0x1x0x0x0x0 and days(false) is 1x1x0x1x1x1x1. Here only today is flagged and tour
            // 0 fires at the current minute, so it is posted.
            fire(0, now, days(true))
            val posted = shown(0)!!
            assertEquals("firstaudit", posted.channelId)
            assertNotNull(notifications.getNotificationChannel("firstaudit"))
            assertEquals(str(R.string.notification_description), posted.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Sicherheitsbegehung Halle A", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            // On an unflagged day nothing is shown, not even the notification posted just before.
            fire(0, now, days(false))
            assertNull(shown(0))
            // Ten minutes off the current minute is not a reminder time, so nothing is posted.
            fire(0, now.plus(Calendar.MINUTE, -10))
            assertNull(shown(0))

            // weekly: only on the weekday of its date
            fire(0, now.plus(Calendar.DAY_OF_MONTH, -7), period = 2)
            // With period 2, seven days back shares today's weekday and is shown; one day back is
            // another weekday and is not.
            assertNotNull(shown(0))
            fire(0, now.plus(Calendar.DAY_OF_MONTH, -1), period = 2)
            assertNull(shown(0))

            // every second week: each flagged day of a due week, none before the start date
            for (other in listOf(-1, 1).map { now.plus(Calendar.DAY_OF_MONTH, it) }
                .filter { it.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR) }) {
                // Period 10: a start 14 days before a neighbouring day of this week falls in a due
                // week, so today is shown. Starting on tomorrow itself puts today before the start
                // date.
                fire(0, other.plus(Calendar.DAY_OF_MONTH, -14), period = 10)
                assertNotNull(shown(0))
                if (other.after(now)) {
                    fire(0, other, period = 10)
                    assertNull(shown(0))
                }
            }

            // every hour / every two hours: shown at each whole number of periods after a start
            // earlier today, at the current minute
            val hour = now.get(Calendar.HOUR_OF_DAY)
            // Period 6 shows for any whole number of hours back, period 5 only for even ones: back
            // = 3 gives 3 % 2 = 1, so nothing.
            for (back in 1..hour) {
                fire(0, now.plus(Calendar.HOUR_OF_DAY, -back), period = 6)
                assertNotNull("hourly, started $back h ago", shown(0))
                fire(0, now.plus(Calendar.HOUR_OF_DAY, -back), period = 5)
                assertEquals("two-hourly, started $back h ago", back % 2 == 0, shown(0) != null)
            }
            // Needs an hour in the past on the same day, so at hour 0 this case is skipped.
            if (hour >= 1) {
                fire(0, now.plus(Calendar.HOUR_OF_DAY, -1), period = 6, end = 0.3f) // past its end time
                assertNull(shown(0))
            }
        }
    }

    @Test
    fun tappingTheReminderOpensTheToursStations() {
        Backend("tap").use { b ->
            login(b)
            fire(0, now())
            // The saved intent of the notification's tap action.
            val tap = shadowOf(shown(0)!!.contentIntent).savedIntent
            val relay = Robolectric.buildActivity(NotificationActivity::class.java, tap).setup().get()
            // NotificationActivity only relays: it finishes itself and starts the login screen.
            assertTrue(relay.isFinishing)
            // Each follow asserts the next screen's class and builds that screen with its intent,
            // down to the stations view.
            val stations = relay.follow(LoginActivity::class.java).follow(DashboardActivity::class.java)
                .follow(DataSetViewActivity::class.java).follow(StationViewActivity::class.java)
            // The tour's position reaches the stations screen as POSITION.
            assertEquals(0, stations.intent.getIntExtra("POSITION", -1))
            // the two stations of tour 101
            assertEquals(2, stations.findViewById<RecyclerView>(R.id.RecyclerViewStation).adapter!!.itemCount)
        }
    }

    @Test
    fun failedLoginFromTheReminderShowsItAgain() {
        Backend("renotify").use { b ->
            b.useInApp()
            App.activityDestroyed()
            // A login screen opened from a reminder; its extras give the tour position, the
            // notified user and the text.
            val login = loginScreen(Intent(app, LoginActivity::class.java).putExtra("notification", true)
                .putExtra("POSITION", 0).putExtra("UserName", "auditor1").putExtra("NotificationDescription", "Halle A"))
            // A different user with a wrong password fails, and Negative dismisses the dialog.
            login.loginFails("auditor2", "falsch").press(BUTTON_NEGATIVE)
            // The reminder is posted again under id 1000 on the same channel, and its tap intent
            // still names the notified user.
            idleUntil { shown(1000) != null }
            assertEquals("firstaudit", shown(1000)!!.channelId)
            assertNotNull(notifications.getNotificationChannel("firstaudit"))
            assertEquals("auditor1", shadowOf(shown(1000)!!.contentIntent).savedIntent.getStringExtra("UserName"))

            // typing the notified user name goes on without the server
            val calls = serverCalls(b, "/web/")
            // Typing the notified user name with any password starts the dashboard.
            login.tapLogin("auditor1", "egal")
            val toDashboard = login.waitStarted()
            assertEquals(DashboardActivity::class.java.name, toDashboard.component!!.className)
            // The dashboard gets the notification flag, and the request count is unchanged.
            assertTrue(toDashboard.getBooleanExtra("notification", false))
            assertEquals(calls, serverCalls(b, "/web/"))
        }
    }
}
