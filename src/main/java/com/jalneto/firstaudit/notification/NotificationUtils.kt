/*
 * Schedules one repeating alarm per tour from the stored JSON data and builds the notification
 * shown when one is requested. setNotification first clears the alarms from the previous run,
 * using the highest tour index saved in shared preferences. If the stored user name differs from
 * the one saved with the last run, it also clears all posted notifications. It then passes each
 * tour's start time, period and end time to scheduleNotification, which registers a broadcast
 * PendingIntent for AlarmReceiver. The tour index is that PendingIntent's request code, so
 * cancelNotification can rebuild the same PendingIntent and cancel it. showNotification posts a
 * notification that opens NotificationActivity, on AlarmReceiver's channel.
 */
package com.jalneto.firstaudit.notification

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.extensions.convertStringToCalendar
import com.jalneto.firstaudit.extensions.convertStringToDate
import com.jalneto.firstaudit.dpModel.jsonData
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.ui.activities.NotificationActivity
import java.util.Calendar
import java.util.Date

class NotificationUtils {

    /**
     * Nothing is cancelled or scheduled while no JSON string is stored.
     */
    fun setNotification(activity: Application) {
        //nur fortfahren, wenn JSON-Daten gespeichert sind
        if(App.sharedPrefs!!.getValue(App.sharedPrefs!!.keyJsonString, "")!=""){
            // Times are encoded as hour plus minutes/100, so 17:45 becomes 17.45; this default of
            // 24.0 lies past any real time of day.
            var endNotificationTime = 24.0f
            //wenn es bereits eine gesetzte Notification gibt, dann diese canceln
            val lastNotificationID: Int = sharedPrefs.getValue(sharedPrefs.keyNotificationID, -1)
            if(lastNotificationID!=-1) {
                // The marker is reset before cancelling, so if the tour list below is empty the
                // key stays at -1 and the next call cancels nothing.
                sharedPrefs.putValue(sharedPrefs.keyNotificationID, -1)
                cancelAltNotification(activity, lastNotificationID)
            }
            //Kontrolle, ob sich der Benutzer verändert hat und ggf Bereinigen der Notifications
            val sName = sharedPrefs.getValue(sharedPrefs.keyUserName, "")
            val nName = sharedPrefs.getValue(sharedPrefs.keyNotificationUser, "")
            // cancelAll only removes notifications already posted; scheduled alarms were handled
            // by the cancel step above.
            if(sName!=nName){
                val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.cancelAll()
            }

            // indTour serves as both the PendingIntent request code and the notification ID, so
            // alarms are tied to a tour's position in the list, not to the tour itself.
            jsonData.tours.forEachIndexed{ indTour, tour ->
                //neue Notification aufsetzen
                val notificationPeriod: Int = tour.period
                val notificationDays: String? = tour.notification_days
                val notificationDescription = tour.name
                val notificationTitle = activity.resources.getString(R.string.notification_description)
                val endNotificationTimeStr: Map<String, String>? = tour.end_notification_date
                if(endNotificationTimeStr!=null){

                    val endDate=endNotificationTimeStr["date"]
                    if(endDate!= null) {
                        val endTime = endDate.convertStringToCalendar("yyyy-MM-dd HH:mm:ss.SSSS")
                        val endHour = endTime.get(Calendar.HOUR_OF_DAY)
                        val endMinute = endTime.get(Calendar.MINUTE)
                        // For an end date at 18:30, this gives 0.01 * 30 + 18 = 18.30.
                        endNotificationTime = (0.01 * endMinute + endHour).toFloat()
                    }
                }
                val notificationTimeStr: Map<String, String>? = tour.notification
                if(notificationTimeStr!=null) {
                    val notificationTimestring = notificationTimeStr["date"]
                    if (notificationTimestring != null) {
                        val notificationTimeDate =
                            notificationTimestring.convertStringToDate("yyyy-MM-dd HH:mm:ss.SSSS")
                        // convertStringToDate can return null, so a date that does not parse also
                        // means no alarm.
                        if (notificationTimeDate != null && notificationDays != null) {
                            // A tour with a notification date but no days gets no alarm.
                            scheduleNotification(
                                activity, notificationTimeDate,
                                notificationTimestring, indTour, notificationPeriod,
                                notificationDescription, notificationTitle, notificationDays,
                                endNotificationTime
                            )
                        }
                    }
                }
                // Written on every pass, so after the loop it holds the last index (tour count
                // minus one), which cancelAltNotification later uses as its upper bound.
                sharedPrefs.putValue(sharedPrefs.keyNotificationID, indTour)
            }
            sharedPrefs.putValue(sharedPrefs.keyNotificationUser, sharedPrefs.getValue(sharedPrefs.keyUserName, ""))
        }

    }

    /**
     * The alarm's start comes from the tour date's fields, and its interval from
     * notificationPeriod. Every value the receiver needs travels as an intent extra.
     */
    private fun scheduleNotification(application: Application, notificationTime: Date,
                                     notificationTimeText: String,
                                     notificationID:Int, notificationPeriod:Int,
                                     notificationDescription: String?, notificationTitle:String,
                                     notificationDays: String, endNotificationTime: Float
    ) {
        val timeCal = Calendar.getInstance()
        timeCal.time = notificationTime
        val hour = timeCal.get(Calendar.HOUR_OF_DAY)
        val minute = timeCal.get(Calendar.MINUTE)
        val dayOfMonth = timeCal.get(Calendar.DAY_OF_MONTH)
        val month = timeCal.get(Calendar.MONTH)
        // Same encoding as the end time: 08:05 becomes 8.05, so the two can be compared as floats.
        val startNotificationTime: Float = (0.01*minute+hour).toFloat()
        val userName = sharedPrefs.getValue(sharedPrefs.keyUserName,"")

        val alarmManager = application.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(application.applicationContext, AlarmReceiver::class.java)
        intent.putExtra("NOTIFICATION_ID",notificationID)
        intent.putExtra("NotificationDescription",notificationDescription)
        intent.putExtra("NotificationTitle",notificationTitle)
        intent.putExtra("NotificationTime",notificationTimeText)
        intent.putExtra("UserName",userName)
        intent.putExtra("NotificationPeriod",notificationPeriod)
        intent.putExtra("NotificationDays",notificationDays)
        intent.putExtra("EndNotificationTime",endNotificationTime)
        intent.putExtra("StartNotificationTime",startNotificationTime)

        Log.d("notification", "Notification tour: "+notificationDescription+", Begin um $notificationTimeText, End um $endNotificationTime, Period $notificationPeriod, UserName $userName")

        // FLAG_UPDATE_CURRENT with the same request code and component replaces the extras of a
        // matching existing PendingIntent, so rescheduling a tour updates its data.
        val pendingIntent = PendingIntent.getBroadcast(application,notificationID,intent,
            PendingIntent.FLAG_UPDATE_CURRENT)

        when(notificationPeriod){
            1 ->{ //daily
                // Only the hour and minute of the tour date are used. The start is today at that
                // time, or tomorrow once it has passed.
                val cal: Calendar = Calendar.getInstance()
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, 0)
                if (cal.before(Calendar.getInstance())) cal.add(Calendar.DAY_OF_MONTH, 1)
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    cal.timeInMillis,
                    (24 * 60 * 60 * 1000).toLong(),
                    pendingIntent
                )
            }
            2 ->{ //weekly
                // The start is today at the tour's hour and minute, even if that time has already
                // passed; only the daily case moves it to tomorrow.
                val cal: Calendar = Calendar.getInstance()
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, 0)
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    cal.timeInMillis,
                    (7 * 24 * 60 * 60 * 1000).toLong(),
                    pendingIntent
                )

            }
            3 ->{ //monthly
                val cal: Calendar = Calendar.getInstance()
                // Calendar is lenient by default, so day 31 in a 30-day month rolls over to the
                // 1st of the next month.
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, 0)
                // The repeat interval is fixed to the length of the current month, for example 30
                // * 86,400,000 = 2,592,000,000 ms. The 1000L keeps this multiplication in Long.
                val dayInMonth: Int = numOfDayInMonth()
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    cal.timeInMillis,
                    dayInMonth * 24 * 60 * 60 * 1000L,
                    pendingIntent
                )
            }
            4 ->{ //annually
                val cal: Calendar = Calendar.getInstance()
                cal.set(Calendar.MONTH, month)
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, 0)
                // 365 days is 31,536,000,000 ms, beyond Int range, which is why the literal is
                // 1000L.
                val dayInYear: Int = numOfDayInYear()
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    cal.timeInMillis,
                    dayInYear * 24 * 60 * 60 * 1000L,
                    pendingIntent
                )
            }
            5 ->{ //every 2nd hour
                val cal: Calendar = Calendar.getInstance()
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, 0)
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    cal.timeInMillis,
                    (2 * 3600 * 1000).toLong(),
                    pendingIntent
                )
            }
            6 ->{ //every hour
                val cal: Calendar = Calendar.getInstance()
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, 0)
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    cal.timeInMillis,
                    (60 * 60 * 1000).toLong(),
                    pendingIntent
                )
            }
            10 ->{ //biweekly
                val cal: Calendar = Calendar.getInstance()
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, 0)
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    cal.timeInMillis,
                    (14 * 24 * 60 * 60 * 1000).toLong(),
                    pendingIntent
                )
            }
            11 ->{ //every 6 weeks
                val cal: Calendar = Calendar.getInstance()
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, 0)
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    cal.timeInMillis,
                    42 * 24 * 60 * 60 * 1000L,
                    pendingIntent
                )
            }
            else -> {
                // Periods not listed above (0, 7–9 or above 11) register no alarm.
                Log.d("notification", "we have no Notification")
            }
        }
    }

    private fun numOfDayInMonth(): Int{
        val cal: Calendar = Calendar.getInstance()
        // Anchoring to the 1st of the current month makes getActualMaximum report that month's
        // length, for example 29 for February in a leap year.
        cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), 1,0,0,0)
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    private fun numOfDayInYear(): Int{
        val cal: Calendar = Calendar.getInstance()
        // Month 0 is January, and the result is 366 in a leap year, otherwise 365.
        cal.set(cal.get(Calendar.YEAR),0, 1,0,0,0)
        return cal.getActualMaximum(Calendar.DAY_OF_YEAR)
    }

    private fun cancelAltNotification(application: Application, countNotificationId: Int) {
        // The range is inclusive, so a stored index of 2 cancels request codes 0, 1 and 2.
        for (i in 0..countNotificationId){
            cancelNotification(application, i)
        }
    }

    private fun cancelNotification(application: Application, notificationID: Int) {
        // PendingIntent matching ignores extras. The same component plus the same request code
        // yields the PendingIntent that scheduleNotification registered.
        val intent = Intent(application.applicationContext, AlarmReceiver::class.java)
        intent.putExtra("NOTIFICATION_ID",notificationID)
        val pendingIntent = PendingIntent.getBroadcast(application,notificationID,intent,
            PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = application.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent as well as the alarm removes the PendingIntent itself, not
        // just its schedule.
        pendingIntent.cancel()
    }

    /**
     * notificationId is both the notify ID and the activity PendingIntent's request code, so
     * notifications with different IDs keep separate content intents.
     */
    fun showNotification(application: Application, stationPosition: Int, notifyUserName: String,
                         notificationId: Int, notificationDescription: String){
        val intent = Intent(
            App.instance, NotificationActivity::class.java
        )
        intent.putExtra("POSITION", stationPosition)
        intent.putExtra("UserName",notifyUserName)
        intent.putExtra("notificationID", notificationId)
        intent.putExtra("NotificationDescription",notificationDescription)
        // NEW_TASK is needed because the intent is started from the application context, which is
        // not an activity.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pendingIntent = PendingIntent.getActivity(App.instance, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationTitle = application.resources.getString(R.string.notification_description)
        val notification = NotificationCompat.Builder(App.instance!!.applicationContext, AlarmReceiver.CHANNEL_ID)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.firstaudit_logo_transparent)
            .setOngoing(true)
            .setContentTitle(notificationTitle)
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notificationDescription))
            .setContentText(notificationDescription).build()
        // On Android 8 and later, the channel must exist before notify is called, or the
        // notification is not shown.
        AlarmReceiver().createChannel()
        val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, notification)
    }
}
