/*
 * Handles the server reply to sending an assignment's checklist. On a parsed success it marks the
 * assignment as uploaded in Realm, collects every image still waiting for upload and hands them to
 * the activity together with the token and the finish flag. On a refused reply or an unparsable
 * body it hides the loading screen and shows a message instead. The activity's three image
 * counters are shared state: this callback resets them before the activity's image step begins, so
 * that step must come after this method.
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
import com.jalneto.firstaudit.extensions.loadingScreenChangInfo
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.createOrUpdate

class CheckInChecklistCallback(
    private val assignment: FAAssignment,
    private val activity: AssignmentDetailViewActivity,
    private val accessToken: String,
    private val isFinish: Boolean
): WebService.SendChecklistCallBack {
    /**
     * The id argument is not used here; the reply body alone decides the branch.
     */
    override fun fetchSuccess(dataString: String, id: String) {
        Log.d("toJson", dataString)
        try {
            val result = Gson().fromJson(dataString,CollaborativeCheckInOutCompletedMapper::class.java)
            if(result.success) {
                assignment.apply {
                    // The flag is set before any image is sent, so it does not depend on how the
                    // image step ends.
                    isDataUploaded = true
                }.createOrUpdate()
                activity.loadingScreenChangInfo(statusMessage = "Upload Images", progressText = "0%")
                val images: ArrayList<ImageInformation> = arrayListOf()
                // The counters are reset on every success so counts from an earlier upload do not
                // carry over.
                activity.imageUploadedCount = 0
                activity.imageUploadedSuccess = 0
                activity.imageUploadedFailed = 0
                // Only the images of each question's first answer are considered; a missing
                // checklist or a question with no answer is skipped.
                assignment.faChecklist?.faQuestions?.forEach { question ->
                    question.faAnswers.getOrNull(0)?.faImage?.forEachIndexed { i, faImage ->
                        if(!faImage.isUploaded ) {
                            // The index i counts every image of the answer, uploaded ones too, so
                            // a name keeps its position: identifier A, checklist 7, question sort
                            // 3 and the third image give A_e7_q3_i2.
                            images.add(ImageInformation(faImage, "${activity.identifier}_e${assignment.checkListId}_q${question.sortNumber}_i${i}", question.questionID))
                        }
                    }
                }
                // The count is set only after the list is complete, and it is zero when no image
                // is pending.
                activity.imageUploadedCount = images.count()
                activity.isUploadImageCompleted(assignment, images, accessToken, isFinish)
            }
            else {
                activity.hideLoadingScreen()
                AlertDialogUtility(activity).showMessage(R.string.noticeLabel, messageText = AssignmentHelper.getCollaborativeErrorMessageFor(activity, result.statusCode, result.auditor))
            }

        } catch (e: JsonSyntaxException) {
            // Only malformed JSON is caught here; the user may then choose to send the debug file
            // with the exception message.
            Log.d("collaborative", e.toString())
            DebugHelper.writeExceptionError("onButtonCheckInClick", dataString, e.toString())
            activity.hideLoadingScreen()
            AlertDialogUtility(activity).alertConfirmMessage(R.string.connectionError, messageText = activity.getString(R.string.connectionErrorSendEmailMessage), alertCallBack = object: AlertDialogUtility.AlertCallBack {
                override fun confirmAlertOnBottomClick(confirm: Boolean) {
                    if(confirm)
                        DebugHelper.sendDebugFile(activity, "error collaborative CheckIn", e.localizedMessage)
                }
            })
        }
    }

    /**
     * Only the loading screen is hidden; no message is shown for a network error.
     */
    override fun fetchFailed(volleyError: VolleyError, id: String) {
        activity.hideLoadingScreen()
    }
}
