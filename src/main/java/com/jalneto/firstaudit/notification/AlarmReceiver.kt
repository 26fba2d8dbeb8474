/*
 * Posts or cancels a scheduled reminder notification each time an alarm broadcast arrives. On boot
 * it also calls NotificationUtils.setNotification, and on every call it first registers the
 * notification channel. The reminder's settings travel in intent extras, are copied into the
 * fields, and are then checked against the current weekday and time. Each period code has its own
 * timing rule, and two recursive helpers handle the repeating-hour and multi-week cases. The
 * notification is posted only when all checks pass; otherwise any notification with the same id is
 * cancelled.
 */
package com.jalneto.firstaudit.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.ui.activities.NotificationActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class AlarmReceiver : BroadcastReceiver()
{
    private lateinit var firstauditNotification: Notification
    /**
     * Taken from the NOTIFICATION_ID extra and used as the notification id, the PendingIntent
     * request code and an activity extra, so each reminder replaces or cancels only its own
     * notification.
     */
    private var notificationId: Int? = null
    private var userName: String? = null
    /**
     * These initial values are overwritten on every call with extras; getStringExtra yields null
     * for a missing key.
     */
    private var notificationDescription: String? = ""
    private var notificationTitle: String? = ""
    private var notificationDate: String? = ""
    private var notificationPeriod: Int? = 0
    /**
     * Times use an hour.minute encoding (see currentUhr below); the default 24 sets no end limit
     * for periods 5 and 6.
     */
    private var endNotificationTime: Float? = 24F
    private var startNotificationTime: Float? = 0F
    private var notificationDays: String? = ""
    /**
     * Seven flags, Monday first; only "1" enables a day.
     */
    private var days: Array<out String>? = null

    override fun onReceive(context: Context?, intent: Intent?)
    {
        // Processing continues after this branch for any intent, boot or alarm.
        if (Intent.ACTION_BOOT_COMPLETED == intent!!.action) {
            NotificationUtils().setNotification(App.instance!!)
        }

        // On Android O and later a notification needs its channel to exist before notify, so the
        // channel is registered on every call.
        createChannel()

        // Without extras nothing is posted or cancelled.
        if (intent.extras != null) {
            notificationId = intent.getIntExtra(NOTIFICATION_ID, 0)
            notificationDescription = intent.getStringExtra("NotificationDescription")
            notificationTitle = intent.getStringExtra("NotificationTitle")
            notificationDate = intent.getStringExtra("NotificationTime")
            userName = intent.getStringExtra("UserName")
            notificationPeriod = intent.getIntExtra("NotificationPeriod", 0)
            endNotificationTime = intent.getFloatExtra("EndNotificationTime", 24F)
            startNotificationTime = intent.getFloatExtra("StartNotificationTime", 0F)
            notificationDays = intent.getStringExtra("NotificationDays")

            if (notificationDate != null && notificationDays != null) {
                // For example "1x0x1x1x1x0x0" splits into seven flags; trailing empty pieces are
                // dropped.
                days = notificationDays!!.split("x".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Minutes become hundredths, so 14:05 gives 14.05; 0.05 later means five minutes,
                // not a twentieth of an hour.
                val currentUhr = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + (Calendar.getInstance().get(Calendar.MINUTE) * 0.01)).toFloat()
                val currentTime = Calendar.getInstance().time
                val currentTimeCalender = Calendar.getInstance()
                currentTimeCalender.time = currentTime
                val currentDay = currentTimeCalender.get(Calendar.DAY_OF_WEEK)
                val currentDayMonth = currentTimeCalender.get(Calendar.DAY_OF_MONTH)
                val currentDayYear = currentTimeCalender.get(Calendar.DAY_OF_YEAR)

                // The stored start time must match this pattern for the parse below.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS", Locale.getDefault())
                val notificationStartTimeCalender = Calendar.getInstance()

                // The parsed start supplies the weekday, day of month and day of year compared for
                // periods 2 to 4.
                notificationStartTimeCalender.time = dateFormat.parse(notificationDate!!)
                        ?: return

                val notificationDay = notificationStartTimeCalender.get(Calendar.DAY_OF_WEEK)
                val notificationDayMonth = notificationStartTimeCalender.get(Calendar.DAY_OF_MONTH)
                val notificationDayYear = notificationStartTimeCalender.get(Calendar.DAY_OF_YEAR)

                // days starts with Monday, Calendar.DAY_OF_WEEK starts with Sunday
                val dayArrayPosition = if (currentDay == 1)
                    // Sunday (1) maps to index 6, Monday (2) to 0 and Wednesday (4) to 2.
                    6
                else
                    currentDay - 2


                val notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val i = Intent(context, NotificationActivity::class.java)
                i.putExtra("POSITION", notificationId!!)
                i.putExtra("UserName", userName)
                i.putExtra("notificationID", notificationId!!)
                i.putExtra("NotificationDescription", notificationDescription)
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Using the notification id as request code keeps each reminder's PendingIntent
                // separate, so FLAG_UPDATE_CURRENT refreshes only its own extras.
                val pendingIntent = PendingIntent.getActivity(context, notificationId!!, i, PendingIntent.FLAG_UPDATE_CURRENT)

                // Before Android O there are no channels; later versions must use CHANNEL_ID, the
                // channel registered by createChannel.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    firstauditNotification = Notification.Builder(context).setAutoCancel(true)
                            .setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.ic_launcher).setOngoing(true).setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS).setContentTitle(notificationTitle).setStyle(Notification.BigTextStyle().bigText(notificationDescription.toString())).setContentText(notificationDescription.toString()).build()
                } else {
                    firstauditNotification = Notification.Builder(context, CHANNEL_ID).setAutoCancel(true)
                            .setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.firstaudit_logo_transparent).setOngoing(true).setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS).setContentTitle(notificationTitle).setStyle(Notification.BigTextStyle().bigText(notificationDescription.toString())).setContentText(notificationDescription.toString()).build()
                }


                // Only an enabled weekday reaches the period checks. Every failed check cancels
                // the id, which removes the ongoing notification outside its window.
                if (days!![dayArrayPosition] == "1") {
                    // The codes handled are 1 daily, 2 weekly on the start weekday, 3 monthly on
                    // the start day of month, 4 yearly on the start day of year, 5 every two
                    // hours, 6 every hour, 10 every two weeks and 11 every six weeks; any other
                    // code cancels.
                    when (notificationPeriod) {
                        // The window is inclusive, so a start of 9.30 matches 9.30 through 9.35.
                        1 -> if (currentUhr <= startNotificationTime!! + 0.05f && currentUhr >= startNotificationTime!!)
                            notificationManager.notify(notificationId!!, firstauditNotification) else
                            notificationManager.cancel(notificationId!!)
                        2 -> if (currentUhr <= startNotificationTime!! + 0.05f && currentUhr >= startNotificationTime!! && currentDay == notificationDay)
                            notificationManager.notify(notificationId!!, firstauditNotification) else
                            notificationManager.cancel(notificationId!!)
                        3 -> if (currentUhr <= startNotificationTime!! + 0.05f && currentUhr >= startNotificationTime!! && currentDayMonth == notificationDayMonth)
                            notificationManager.notify(notificationId!!, firstauditNotification) else
                            notificationManager.cancel(notificationId!!)
                        4 -> if (currentUhr <= startNotificationTime!! + 0.05f && currentUhr >= startNotificationTime!! && currentDayYear == notificationDayYear)
                            notificationManager.notify(notificationId!!, firstauditNotification) else
                            notificationManager.cancel(notificationId!!)
                        // Repeats every two hours from the start and stops after the end time; for
                        // example, with start 8.00 and end 18.00, 20.00 is cancelled.
                        5 -> if (currentUhr <= endNotificationTime!! && testNotificationUhr(startNotificationTime!!, currentUhr, 2))
                            notificationManager.notify(notificationId!!, firstauditNotification) else
                            notificationManager.cancel(notificationId!!)
                        6 -> if (currentUhr <= endNotificationTime!! && testNotificationUhr(startNotificationTime!!, currentUhr, 1))
                            notificationManager.notify(notificationId!!, firstauditNotification) else
                            notificationManager.cancel(notificationId!!)
                        10 -> {
                            // isDayinWeek moves its startDate forward by whole periods, so it
                            // receives a copy of the parsed start.
                            val startDate = Calendar.getInstance()
                            startDate.time = notificationStartTimeCalender.time
                            if (currentUhr <= startNotificationTime!! + 0.05f && currentUhr >= startNotificationTime!!) {
                                if (isDayinWeek(startDate, currentTimeCalender, 2)) {
                                    notificationManager.notify(notificationId!!, firstauditNotification)
                                    // Returning here skips the cancel that follows.
                                    return
                                }
                            }
                            notificationManager.cancel(notificationId!!)
                        }
                        11 -> {
                            val startDate = Calendar.getInstance()
                            startDate.time = notificationStartTimeCalender.time
                            if (currentUhr <= startNotificationTime!! + 0.05f && currentUhr >= startNotificationTime!!) {
                                if (isDayinWeek(startDate, currentTimeCalender, 6)) {
                                    notificationManager.notify(notificationId!!, firstauditNotification)
                                    return
                                }
                            }
                            notificationManager.cancel(notificationId!!)
                        }
                        else -> notificationManager.cancel(notificationId!!)
                    }
                } else
                    notificationManager.cancel(notificationId!!)
            }
        }
    }

    fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the application instance rather than the receiver's context.
            val app = App.instance
            val context = app!!.applicationContext
            // Create the NotificationChannel
            val name = CHANNEL_NAME
            val description = context.getString(R.string.notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
            mChannel.enableVibration(true)
            mChannel.setShowBadge(true)
            mChannel.enableLights(true)
            mChannel.lightColor = ContextCompat.getColor(context, R.color.Red)
            mChannel.description = description
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    // Checks whether currentUhr hits startNotificationUhr or a later repetition every uhr hours
    private fun testNotificationUhr(startNotificationUhr: Float, currentUhr: Float, uhr: Int): Boolean {
        // Steps back uhr hours until the value falls in the five-minute window or below the start.
        // With uhr 2 and start 8.00, 12.03 gives 10.03 and then 8.03, which is true; 11.03 gives
        // 9.03 and then 7.03, which is false. Compared in whole minutes (hundredths), as the Float
        // steps drift: 2.34 - 1 gives 1.3399999, just below a start of 1.34.
        return if (Math.round(currentUhr * 100) in Math.round(startNotificationUhr * 100)..Math.round(startNotificationUhr * 100) + 5)
            true
        else if (currentUhr > startNotificationUhr)
            // Each call subtracts uhr hours, so with times below 24 the recursion takes at most
            // about 24 steps.
            testNotificationUhr(startNotificationUhr, currentUhr - uhr, uhr)
        else
            false
    }

    // Advances startDate by period weeks until it reaches the week of currentDate
    private fun isDayinWeek(startDate: Calendar, currentDate: Calendar, period: Int, advanced: Boolean = false): Boolean {
        // Once start and now share a week and year, every day of an advanced (due) week is true;
        // in the start's own week only days from the start date on are.
        val sameWeek = startDate.get(Calendar.WEEK_OF_YEAR) == currentDate.get(Calendar.WEEK_OF_YEAR) && startDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)
        if (sameWeek) {
            // In the start's own week, the five-minute margin still accepts an alarm that fires
            // just before the exact start time.
            return advanced || startDate.timeInMillis <= currentDate.timeInMillis + TimeUnit.MINUTES.toMillis(5)
        } else if (startDate.timeInMillis + TimeUnit.MINUTES.toMillis(5) <= currentDate.timeInMillis) {
            startDate.add(Calendar.WEEK_OF_YEAR, period)
            return isDayinWeek(startDate, currentDate, period, true)
        }
        return false
    }

    companion object
    {
        // Shared by createChannel and the Android O builder, so the two must stay equal.
        const val CHANNEL_ID = "firstaudit"
        const val CHANNEL_NAME = "firstaudit Notification"
        // Intent extra key from which onReceive reads the notification id.
        const val NOTIFICATION_ID = "NOTIFICATION_ID"
    }
}
