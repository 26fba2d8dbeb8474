package com.jalneto.firstaudit.ui.activities

import com.android.volley.VolleyError
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.TodoState
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FATodo
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.loadingScreenChangStatus
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import java.util.Date

class UploadingCompletedCallback(
    private val assignment: FAAssignment,
    private val activity: AssignmentDetailViewActivity
) :
    WebService.UploadingIsCompleted {

    override fun uploadCompleteSuccess(dataString: String) {
        // For an id of 42 only the string "200#X#42" matches; surrounding whitespace or another id
        // falls through to the alert.
        if (dataString == "200#X#" + assignment.id) {
            activity.loadingScreenChangStatus("upload success")
            assignment.state = "verschickt"
            assignment.createOrUpdate()
            FATodo().queryFirst {
                equalTo("todoAssignments.id", assignment.id)
            }?.apply {
                state = TodoState.FINISHED.state
                editAt = Date()
                createOrUpdate()
            }
            activity.reConfigureView()
            activity.hideLoadingScreen()
        } else {
            activity.hideLoadingScreen()
            // This path requires alertDialogHelper to be set on the activity; !! throws otherwise.
            activity.alertDialogHelper!!.alertMessage(
                activity, activity.string(R.string.assignmentDetail_alertBody_noConnection)
                        + "\n " + dataString, activity.string(R.string.assignmentDetail_alertTitle_notice)
            )
        }
    }

    /**
     * A transport failure shows a generic connection message instead of any server text.
     */
    override fun uploadCompleteFailed(volleyError: VolleyError) {
        activity.hideLoadingScreen()
        activity.alertDialogHelper!!.alertMessage(
            activity,
            activity.string(R.string.login_alertBody_connectionFailed),
            activity.string(R.string.DataSet_alertTitle_notice)
        )
    }
}
