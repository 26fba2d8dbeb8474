/*
 * Sends the selected checklists that are signed and not yet sent to the backend parse endpoint
 * when invoked with an Anko async context. It builds the URL from the connection preference and
 * the activity's newApi flag. It then disables the send-all button and shows the loading screen on
 * the UI thread, and resets the activity's three result lists. Each qualifying assignment goes to
 * DashboardActivity.sendChecklistToBackend. With nothing selected it only re-enables the button.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.SharedPreferences
import androidx.appcompat.widget.AppCompatButton
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.SelectedAssignmentsManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.activityUiThread

// Ausgewählte Checklist(s) wird/werden an Backend verschickt wenn die Checklist signiert ist
// und noch nicht verschickt wurde
class SendSelectedAssignmentsAction (private val activity: DashboardActivity, private val prefsDefault: SharedPreferences) :
    Function1<AnkoAsyncContext<DashboardActivity>, Unit> {

    override fun invoke(ctx: AnkoAsyncContext<DashboardActivity>) {
        val url = if (activity.newApi) {
            prefsDefault.getString(activity.string(R.string.connection), "")!! + "/web/v2/appconnect/parse"
        } else {
            prefsDefault.getString(activity.string(R.string.connection), "")!! + "/web/appconnect/parse"
        }

        if (SelectedAssignmentsManager.selectedAssignments.size > 0) {

            // View changes go through activityUiThread because invoke itself runs in the async
            // context.
            ctx.activityUiThread {
                this@SendSelectedAssignmentsAction.activity.findViewById<AppCompatButton>(R.id.buttonSendAllSelectedAssignments).isEnabled = false
                this@SendSelectedAssignmentsAction.activity.showLoadingScreen(
                    this@SendSelectedAssignmentsAction.activity.string(R.string.login_label_loading),
                    color = configurationModules.colors.c2
                )
            }

            // Cleared before any request, so the lists hold only this run's assignments.
            activity.allSendAssignments.clear()
            activity.successSendAssignments.clear()
            activity.failedSendAssignments.clear()

            for (nextSelectedFAAssignment in SelectedAssignmentsManager.selectedAssignments) {
                // Only selected entries with state 1 are considered, and the full assignment is
                // looked up by id in activity.faAssignments.
                if (nextSelectedFAAssignment.state == 1) {
                    val faAssignments = activity.faAssignments?.firstOrNull { it.id == nextSelectedFAAssignment.id }
                    // Comparing with true also rejects a missing match, after which faAssignments
                    // is smart-cast to non-null; the state "verschickt" excludes checklists that
                    // were already sent.
                    if (faAssignments?.isSigned == true && faAssignments.state != "verschickt") {
                        val assignment = AssignmentHelper.prepareAssignmentForBackend(faAssignments)
                        // A null result from prepareAssignmentForBackend is skipped and never
                        // added to allSendAssignments.
                        if (assignment != null) {
                            activity.allSendAssignments.add(assignment)
                            activity.sendChecklistToBackend(assignment, url, activity.accessToken)
                        }
                    }
                }
            }
        }
        else { // Button wieder aktivieren
            ctx.activityUiThread {
                this@SendSelectedAssignmentsAction.activity.findViewById<AppCompatButton>(R.id.buttonSendAllSelectedAssignments).isEnabled = true
            }
        }
    }
}
