/*
 * Runs off the UI thread through Anko's async context after the profile arrives: it writes to the
 * database, then switches to the UI thread, where ProfileSavedAction finishes the login.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.StatusDatabaseHelper
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.dpModel.jsonData
import com.jalneto.firstaudit.extensions.debugFile
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.activityUiThread

internal class ProfileDatabaseTask(private val loginActivity: LoginActivity, private val dataString: String) : (AnkoAsyncContext<LoginActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<LoginActivity>) {
        debugFile.appendText("enableTourDataCheckout:" + configurationModules.enabledModules.enableTourDataCheckout + "\n")
        // Statuses are mapped from jsonData only when the tour-data-checkout module is enabled;
        // the flag is logged to the debug file first either way.
        if (configurationModules.enabledModules.enableTourDataCheckout) StatusDatabaseHelper.mapStatusFromJson(jsonData)
        loginActivity.updateDB()
        //Back on the UI thread: save the user and open the dashboard
        it.activityUiThread(ProfileSavedAction(dataString, loginActivity))
    }


}
