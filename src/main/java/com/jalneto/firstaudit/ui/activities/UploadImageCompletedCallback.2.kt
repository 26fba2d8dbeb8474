package com.jalneto.firstaudit.ui.activities

import android.util.Log

import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.TodoState
import com.jalneto.firstaudit.dpModel.CollaborativeCheckInOutCompletedMapper
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FATodo
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst

import java.util.Date

/**
 * Handles the server reply once all images of an assignment are uploaded. Local state changes only
 * when the reply reports success.
 */
class UploadImageCompletedCallback(
    private val faAssignment: FAAssignment,
    private val activity: AssignmentDetailViewActivity
): WebService.CollaborativeCallback {
    override fun onSuccess(dataString: String) {
        try {
            val result = Gson().fromJson(dataString, CollaborativeCheckInOutCompletedMapper::class.java)
            if(result.success) {
                // The assignment is marked checked out and "verschickt" only on a confirmed
                // success. On a failure reply it stays as it was.
                faAssignment.apply {
                    this.checkedOut = true
                    this.state = "verschickt"
                }.createOrUpdate()
                val todoAssignment = FATodo().queryFirst { equalTo("todoAssignments.id", faAssignment.id) }
                todoAssignment?.apply {
                    this.state = TodoState.FINISHED.state
                    this.editAt = Date()
                }?.createOrUpdate()
                // The view is reconfigured after both writes, so it shows the new state.
                activity.reConfigureView()
                activity.hideLoadingScreen()
            }
            else {
                activity.hideLoadingScreen()
                AlertDialogUtility(activity).showMessage(R.string.noticeLabel, message = AssignmentHelper.getCollaborativeErrorMessageFor(activity, result.statusCode, result.auditor))
            }
        } catch (e: JsonSyntaxException) {
            // A reply that doesn't parse as the mapper is logged together with the raw payload.
            // The user may then choose to send the debug file.
            Log.d("collaborative", e.toString())
            DebugHelper.writeExceptionError("isUploadImageCompleted", dataString, e.toString())
            activity.hideLoadingScreen()
            AlertDialogUtility(activity).alertConfirmMessage(R.string.connectionError, message = activity.getString(R.string.connectionErrorSendEmailMessage),
                callBack = object: AlertDialogUtility.AlertCallBack {
                    override fun confirmAlertOnBottomClick(confirm: Boolean) {
                        if(confirm)
                            DebugHelper.sendDebugFile(activity,"error is Upload Image Completed", e.localizedMessage)
                    }
                })
        }
    }

    /**
     * A transport error only closes the loading screen and leaves stored data untouched.
     */
    override fun onFailed(volleyError: VolleyError) {
        activity.hideLoadingScreen()
    }
}
