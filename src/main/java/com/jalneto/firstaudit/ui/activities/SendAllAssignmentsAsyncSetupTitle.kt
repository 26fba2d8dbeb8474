/*
 * Does the same upload as the notice-titled sender, but its loading screen is titled with the
 * configure-backend-URL string. On an Anko background thread it builds the parse URL from the
 * stored connection setting and posts the button-disabling UI step. It then resets
 * allSendAssignments, successSendAssignments and failedSendAssignments. Each selected entry in
 * state 1 whose faAssignments match is signed and not "verschickt" becomes JSON, is recorded and
 * is passed to sendChecklistToBackend.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.SharedPreferences
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.SelectedAssignmentsManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.activityUiThread

class SendAllAssignmentsAsyncSetupTitle(private val activity: DashboardActivity, private val prefsDefault: SharedPreferences) : (AnkoAsyncContext<DashboardActivity>) -> Unit {


    override fun invoke(doAsync: AnkoAsyncContext<DashboardActivity>) {
        // Base "X" becomes "X/web/v2/appconnect/parse" with newApi, otherwise
        // "X/web/appconnect/parse".
        val connectionUrl: String
        if (activity.newApi) {
            connectionUrl = prefsDefault.getString(activity.string(R.string.connection), "")!! + "/web/v2/appconnect/parse"
        } else {
            connectionUrl = prefsDefault.getString(activity.string(R.string.connection), "")!! + "/web/appconnect/parse"
        }

        if (SelectedAssignmentsManager.selectedAssignments.size > 0) {
            doAsync.activityUiThread(ShowSendButtonDisabledSetupTitle(activity))
            // Cleared first so that the lists hold only this run's results.
            activity.allSendAssignments.clear()
            activity.successSendAssignments.clear()
            activity.failedSendAssignments.clear()

            for (assignment in SelectedAssignmentsManager.selectedAssignments) {
                if (assignment.state == 1) {

                    val assignmentObject = activity.faAssignments?.find { it.id == assignment.id }
                    // Only signed assignments that were not sent yet
                    if (assignmentObject != null && assignmentObject.isSigned == true && assignmentObject.state != "verschickt") {
                        val json = AssignmentHelper.prepareAssignmentForBackend(assignmentObject)
                        if (json != null) {
                            activity.allSendAssignments.add(json)
                            activity.sendChecklistToBackend(json, connectionUrl, activity.accessToken)
                        }
                    }

                }
            }

        } else {
            // Nothing is selected, so the button is re-enabled and nothing is sent.
            doAsync.activityUiThread(ShowSendButtonEnabled(activity))
        }


    }
}
