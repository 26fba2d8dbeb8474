/*
 * Continues login when the connection fails by assigning the shared jsonData to
 * LoginActivity.jsonFile, then saving the user, hiding the loading screen, scheduling
 * notifications and opening the dashboard.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.dpModel.jsonData
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.notification.NotificationUtils
import org.jetbrains.anko.startActivity

internal class HandleConnectionErrorAction(private val loginActivity: LoginActivity) : (LoginActivity) -> Unit {
    override fun invoke(it: LoginActivity) {
        loginActivity.jsonFile = jsonData
        loginActivity.saveUserInDatabase(loginActivity.jsonFile!!.user.username)
        loginActivity.hideLoadingScreen()
        NotificationUtils().setNotification(App.instance!!)

        loginActivity.startActivity<DashboardActivity>()
    }
}
