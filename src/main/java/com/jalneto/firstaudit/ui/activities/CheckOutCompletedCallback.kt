/*
 * Handles the server's JSON reply to a collaborative check-out of one assignment. Gson parses the
 * reply into the check-in/out mapper. On success the assignment is marked checked out, saved to
 * Realm, and the activity view is rebuilt. Otherwise a notice dialog shows a message built from
 * the reply's status code and auditor. A network failure only hides the loading screen. A reply
 * that is not valid JSON is written to the debug file, and the user is offered to send that file
 * by email.
 */
package com.jalneto.firstaudit.ui.activities

import android.util.Log
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.CollaborativeCheckInOutCompletedMapper
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.createOrUpdate

class CheckOutCompletedCallback(
    private val assignment: FAAssignment,
    private val activity: AssignmentDetailViewActivity
) : WebService.CollaborativeCallback {
    /**
     * A network error changes no local state and shows no dialog; only the loading overlay is
     * removed.
     */
    override fun onFailed(volleyError: VolleyError) {
        activity.hideLoadingScreen()
    }

    override fun onSuccess(dataString: String) {
        try {
            val collaborativeCheckInOutMapper = Gson().fromJson(
                dataString, CollaborativeCheckInOutCompletedMapper::class.java
            )
            if (collaborativeCheckInOutMapper.success) {
                assignment.isCheckedOut = true
                // Saving before reConfigureView means the view is rebuilt after the checked-out
                // flag is stored.
                assignment.createOrUpdate()
                activity.reConfigureView()
                activity.hideLoadingScreen()
            } else {
                activity.hideLoadingScreen()
                AlertDialogUtility(activity).showMessage(
                    R.string.noticeLabel,
                    messageText = AssignmentHelper.getCollaborativeErrorMessageFor(
                        activity,
                        collaborativeCheckInOutMapper.statusCode,
                        collaborativeCheckInOutMapper.auditor
                    )
                )
            }
        } catch (e: JsonSyntaxException) {
            // Only JsonSyntaxException is caught here, so other exceptions from parsing or saving
            // propagate to the caller.
            Log.d("collaborative", e.toString())
            DebugHelper.writeExceptionError("isUploadImageCompleted", dataString, e.toString())
            activity.hideLoadingScreen()
            AlertDialogUtility(activity).alertConfirmMessage(
                R.string.connectionError,
                messageText = activity.getString(R.string.connectionErrorSendEmailMessage),
                alertCallBack = object : AlertDialogUtility.AlertCallBack {
                    override fun confirmAlertOnBottomClick(confirm: Boolean) {
                        // Only a confirming tap sends the debug file; declining does nothing
                        // further.
                        if (confirm) {
                            DebugHelper.sendDebugFile(
                                activity,
                                "error is Upload Image Completed",
                                e.localizedMessage
                            )
                        }
                    }
                })
        }
    }
}
