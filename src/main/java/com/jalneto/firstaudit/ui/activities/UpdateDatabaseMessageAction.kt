/*
 * Replaces the loading screen's status text with the updateDatabaseMessage string resource, looked
 * up through the activity's string helper.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.extensions.loadingScreenChangStatus
import com.jalneto.firstaudit.extensions.string

internal class UpdateDatabaseMessageAction(private val loginActivity: LoginActivity) : (LoginActivity) -> Unit {
    override fun invoke(it: LoginActivity) {
        loginActivity.loadingScreenChangStatus(loginActivity.string(R.string.updateDatabaseMessage))
    }
}
