/*
 * UI callback that hides the loading screen, then rebuilds the dashboard's recycler view; its
 * argument is ignored.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.extensions.hideLoadingScreen

class HideAssignmentDeleteLoading(private val activity: DashboardActivity):(DashboardActivity)->Unit {
    override fun invoke(it: DashboardActivity) {
        activity.hideLoadingScreen()
        activity.reInitialRecycleView()
    }
}
