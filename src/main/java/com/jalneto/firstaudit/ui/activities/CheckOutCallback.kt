/*
 * Handles the server reply to a collaborative check-out. On success with an assignment in the
 * body, the local assignment is removed with cascadeDelete, rebuilt from the returned data,
 * attached to the user and saved, and then the activity downloads the new assignment's images. Any
 * other reply, or a body Gson cannot parse, ends with the loading screen hidden and a dialog
 * shown.
 */
package com.jalneto.firstaudit.ui.activities

import android.util.Log

import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.CollaborativeAssignmentMapper
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.utility.WebService
import com.jalneto.firstaudit.dpModel.cascadeDelete
import com.vicpin.krealmextensions.createOrUpdate

class CheckOutCallback(
    private val assignment: FAAssignment,
    private val user: FAUser,
    private val activity: AssignmentDetailViewActivity,
) : WebService.CollaborativeCallback {
    override fun onSuccess(dataString: String) {
        debugFile.appendText("******************* CheckOutSuccess *******************\n")
        try {
            val result = Gson().fromJson(dataString, CollaborativeAssignmentMapper::class.java)
            // Both checks are needed: a success flag without an assignment takes the error branch,
            // so the local copy is never deleted without a replacement.
            if(result.success && result.assignment != null) {
                assignment.cascadeDelete()
                val faAssignment = AssignmentHelper.createCollaborativeAssignment(result.assignment)
                user.faAssignment.add(faAssignment)
                // Saving the user with createOrUpdate also writes the newly linked assignment.
                user.createOrUpdate()

                // The download runs on the new object, because the old one was deleted just above.
                activity.downloadAllImageFor(faAssignment)
            }
            else {
                activity.hideLoadingScreen()
                AlertDialogUtility(activity).showMessage(R.string.noticeLabel, messageText = AssignmentHelper.getCollaborativeErrorMessageFor(activity, result.statusCode, result.auditor))
            }
        } catch (e: JsonSyntaxException) {
            Log.d("collaborative", e.toString())
            // Parse errors are recorded under the check-out action name, and the user is offered
            // the option to send the debug file.
            DebugHelper.writeExceptionError("onButtonCheckOutClick", dataString, e.toString())
            activity.hideLoadingScreen()
            AlertDialogUtility(activity).alertConfirmMessage(R.string.connectionError, messageText = activity.getString(R.string.connectionErrorSendEmailMessage), alertCallBack = object: AlertDialogUtility.AlertCallBack {
                override fun confirmAlertOnBottomClick(confirm: Boolean) {
                    if(confirm)
                        DebugHelper.sendDebugFile(activity, "error on collaborative CheckOut", e.localizedMessage)
                }
            })
        }
    }

    override fun onFailed(volleyError: VolleyError) {
        // Only the loading screen is hidden on a network error.
        activity.hideLoadingScreen()
    }
}
