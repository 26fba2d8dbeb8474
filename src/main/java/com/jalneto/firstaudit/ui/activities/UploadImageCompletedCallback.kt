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
 * Handles the collaborative reply after image upload. On success it clears checkedOut, the reverse
 * of the check-out callback.
 * With isFinish it handles the server reply once all images of an assignment are uploaded. Local
 * state changes only when the reply reports success.
 */
class UploadImageCompletedCallback(
    private val faAssignment: FAAssignment,
    private val activity: AssignmentDetailViewActivity,
    private val isFinish: Boolean
) : WebService.CollaborativeCallback {
    /**
     * A network error leaves local state untouched and shows no dialog.
     */
    override fun onFailed(volleyError: VolleyError) {
        activity.hideLoadingScreen()
    }

    override fun onSuccess(dataString: String) {
        try {
            val collaborativeCheckInOutMapper = Gson().fromJson(
                dataString, CollaborativeCheckInOutCompletedMapper::class.java
            )
            // The combined test must come before the plain success test, or finish replies would
            // fall into the flag-only branch.
            if (collaborativeCheckInOutMapper.success && isFinish) {
                faAssignment.apply {
                    this.isCheckedOut = true
                    // The same literal state is written by UploadingCompletedCallback after a
                    // completed upload.
                    this.state = "verschickt"
                }.createOrUpdate()
                val todoAssignment = FATodo().queryFirst { equalTo("todoAssignments.id", faAssignment.id) }
                todoAssignment?.apply {
                    this.state = TodoState.FINISHED.state
                    this.editAt = Date()
                }?.createOrUpdate()
                // reConfigureView runs after both Realm writes, so the rebuilt view is built from
                // the saved states.
                activity.reConfigureView()
                activity.hideLoadingScreen()
            } else if (collaborativeCheckInOutMapper.success) {
                faAssignment.isCheckedOut = false
                faAssignment.createOrUpdate()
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
            // Non-JSON replies are logged under the same tag as the check-out callback, together
            // with the raw payload. The user may then email the debug file.
            Log.d("collaborative", e.toString())
            DebugHelper.writeExceptionError("isUploadImageCompleted", dataString, e.toString())
            activity.hideLoadingScreen()
            AlertDialogUtility(activity).alertConfirmMessage(
                R.string.connectionError,
                messageText = activity.getString(R.string.connectionErrorSendEmailMessage),
                alertCallBack = object : AlertDialogUtility.AlertCallBack {
                    override fun confirmAlertOnBottomClick(confirm: Boolean) {
                        if (confirm) {
                            // The email subject depends on isFinish, so reports from the two modes
                            // can be told apart.
                            DebugHelper.sendDebugFile(
                                activity,
                                if (isFinish) "error is Upload Image Completed" else "error collaborative is Upload Image Completed",
                                e.localizedMessage
                            )
                        }
                    }
                })
        }
    }
}
