package com.jalneto.firstaudit.ui.activities

import android.util.Log

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.TodoState
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FATodo
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.loadingScreenChangInfo
import com.jalneto.firstaudit.extensions.loadingScreenChangProgress
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst

import com.android.volley.VolleyError

import java.util.Date

internal class ChecklistSendCallback(
    private val assignment: FAAssignment,
    private val uploadImage: Boolean,
    private val activity: AssignmentDetailViewActivity,
    private val accessToken: String
) :
    WebService.SendChecklistCallBack {
    override fun fetchSuccess(dataString: String, id: String) {
        // For assignment id "42", only "200#X#42" succeeds. A plain "200" or a reply naming
        // another id falls through to the alert.
        if (dataString == "200#X#${assignment.id}") {
            assignment.isDataUploaded = true
            assignment.createOrUpdate()
            if (uploadImage) {
                activity.loadingScreenChangInfo(null, "Upload Images", "0%")
                val imagesToUpload: ArrayList<ImageInformation> = arrayListOf()
                // The counters are reset before collecting, so totals from an earlier run do not
                // leak into this one.
                activity.imageUploadedCount = 0
                activity.imageUploadedSuccess = 0
                activity.imageUploadedFailed = 0
            //  Helferliste
                for (question in assignment.faChecklist?.faQuestions ?: emptyList()) {
                    // Only the first answer of each question is looked at. Questions without an
                    // answer or without images are skipped.
                    val answer = question.faAnswers.getOrNull(0) ?: continue
                    val images = answer.faImage ?: continue
                    for ((index, image) in images.withIndex()) {
                        // Images already uploaded are skipped, so resending uploads only the
                        // remaining ones.
                        if (!image.isUploaded) {
                            // With identifier "X", checklist 7, sortNumber 3 and the third image,
                            // this gives "X_e7_q3_i2". The index counts every image of the answer,
                            // including uploaded ones, so names stay the same across retries.
                            val identifierOfImage =
                                "${activity.identifier}_e${assignment.checkListId}_q${question.sortNumber}_i${index}"
                            imagesToUpload.add(
                                ImageInformation(
                                    image,
                                    identifierOfImage,
                                    question.questionID
                                )
                            );
                        }
                    }
                }
                // This is set only after the list is complete, so it holds the number of images in
                // this run.
                activity.imageUploadedCount = imagesToUpload.size
                // upload images
                activity.isUploadImageCompleted(assignment, imagesToUpload, accessToken, true);

            } else {
                activity.loadingScreenChangProgress("100%")

                // The state is set only on the path without image upload.
                assignment.state = "verschickt"
                assignment.createOrUpdate()

                val todo = FATodo().queryFirst {
                    equalTo("todoAssignments.id", assignment.id)
                }

                todo?.apply {
                    state = TodoState.FINISHED.state
                    editAt = Date()
                    createOrUpdate()
                }

                activity.reConfigureView()
                activity.hideLoadingScreen()

            }
        } else {
            activity.hideLoadingScreen()
            // alertDialogHelper must already be set on the activity, or the !! throws.
            activity.alertDialogHelper!!.alertMessage(
                activity,
                activity.string(R.string.assignmentDetail_alertBody_noConnection) + "\n " + dataString,
                activity.string(R.string.assignmentDetail_alertTitle_notice)
            )
        }
    }

    override fun fetchFailed(volleyError: VolleyError, id: String) {
        activity.hideLoadingScreen()
        activity.alertDialogHelper!!.alertMessage(
            activity,
            activity.string(R.string.assignmentDetail_alertBody_noConnection) + "\n " + volleyError,
            activity.string(R.string.assignmentDetail_alertTitle_notice)
        )
        Log.d("toJson", volleyError.toString())
    }
}
