/*
 * Finishes a successful login on the UI thread: it logs the raw profile string, saves the user
 * named in jsonFile, hides the loading screen, schedules notifications through the application
 * instance and opens the dashboard.
 */
package com.jalneto.firstaudit.ui.activities

import android.util.Log
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.notification.NotificationUtils
import com.jalneto.firstaudit.App
import org.jetbrains.anko.startActivity

internal class ProfileSavedAction(private val dataString: String, private val loginActivity: LoginActivity) : (LoginActivity) -> Unit {
    override fun invoke(it: LoginActivity) {
        Log.d("jsonString", dataString)
        //get user from json and save it in database
        loginActivity.saveUserInDatabase(loginActivity.jsonFile!!.user.username)
        loginActivity.hideLoadingScreen()

        NotificationUtils().setNotification(App.instance!!)

        loginActivity.startActivity<DashboardActivity>()
    }
}
