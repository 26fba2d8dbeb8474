/*
 * UI callback that shows the loading screen with the loading label in the configured c2 color; it
 * uses the constructor's activity, not the argument.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string

class ShowAssignmentDeleteLoading(private val activity: DashboardActivity) : (DashboardActivity) -> Unit {
    override fun invoke(it: DashboardActivity) {
        activity.showLoadingScreen(activity.string(R.string.login_label_loading), color = configurationModules.colors.c2)
    }
}
