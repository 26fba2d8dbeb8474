/*
 * Runs after the configuration is fetched: it reads the app configuration, saves the current user,
 * hides the loading screen, schedules notifications and opens the dashboard, in that order.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.notification.NotificationUtils
import org.jetbrains.anko.startActivity

internal class FetchConfigurationSuccessAction(private val loginActivity: LoginActivity) : (LoginActivity) -> Unit {
    override fun invoke(it: LoginActivity) {
        loginActivity.getAppConfiguration()
        // jsonFile must already be set here, otherwise the !! throws.
        loginActivity.saveUserInDatabase(loginActivity.jsonFile!!.user.username)
        loginActivity.hideLoadingScreen()
        NotificationUtils().setNotification(App.instance!!)

        loginActivity.startActivity<DashboardActivity>()
    }
}
