/*
 * Relays a notification's data to LoginActivity. onCreate copies the station position, user name,
 * notification id and description from the launching intent into a new intent and starts the login
 * screen. onResume then finishes this activity, so it does not remain on the back stack.
 */
package com.jalneto.firstaudit.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R

class NotificationActivity : Activity() {
    private var stationPosition:Int ?= -1
    private var userName:String? = null
    private var notificationId:Int? = null
    private var notificationDescription:String ? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        // Missing extras fall back to -1 for the position and 0 for the id, so the later !! on
        // these fields cannot throw.
        stationPosition = intent.getIntExtra("POSITION",-1)
        userName= intent.getStringExtra("UserName")
        notificationId= intent.getIntExtra("notificationID",0)
        notificationDescription= intent.getStringExtra("NotificationDescription")
		

        // Both branches build the same intent and differ only in the isActivityVisible extra,
        // which passes on what App reported at launch.
        if(App.isActivityVisible())
        {
            val i = Intent(this@NotificationActivity, LoginActivity::class.java)
            i.putExtra("notification",true)
            i.putExtra("POSITION", stationPosition!!)
            i.putExtra("UserName", userName)
            i.putExtra("notificationID", notificationId!!)
            i.putExtra("NotificationDescription", notificationDescription)
            i.putExtra("isActivityVisible",true)
            // If LoginActivity is already in the task, CLEAR_TOP removes the activities above it
            // and delivers this intent to it.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or  Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(i)
        }
        else {

            val i = Intent(this@NotificationActivity, LoginActivity::class.java)
            i.putExtra("notification",true)
            i.putExtra("POSITION", stationPosition!!)
            i.putExtra("UserName", userName)
            i.putExtra("notificationID", notificationId!!)
            i.putExtra("NotificationDescription", notificationDescription)
            i.putExtra("isActivityVisible",false)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or  Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(i)
        }

    }
    override fun onResume() {
        super.onResume()
        finish()
    }


}
