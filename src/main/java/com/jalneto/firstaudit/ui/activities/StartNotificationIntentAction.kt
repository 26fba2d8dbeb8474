/*
 * Opens the dashboard with notification set to true and stationPosition as POSITION;
 * stationPosition must be non-null or the !! throws.
 */
package com.jalneto.firstaudit.ui.activities

import org.jetbrains.anko.startActivity

internal class StartNotificationIntentAction(private val loginActivity: LoginActivity) : (LoginActivity) -> Unit {
    override fun invoke(it: LoginActivity) {
        loginActivity.startActivity<DashboardActivity>("notification" to true, "POSITION" to loginActivity.stationPosition!!)
    }
}
