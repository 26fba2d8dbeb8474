/*
 * UI step that disables the send-all button and shows a loading screen titled with the notice
 * alert string in c2 color. SendAllAssignmentsAsyncNoticeTitle posts it before it sends anything.
 */
package com.jalneto.firstaudit.ui.activities

import androidx.appcompat.widget.AppCompatButton
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string

class ShowSendButtonDisabledNoticeTitle(private val activity:DashboardActivity) : (DashboardActivity) -> Unit {

    override fun invoke(it: DashboardActivity) {
        activity.findViewById<AppCompatButton>(R.id.buttonSendAllSelectedAssignments).isEnabled = false
        activity.showLoadingScreen(activity.string(R.string.login_alertTitle_notice), color = configurationModules.colors.c2)
    }
}
