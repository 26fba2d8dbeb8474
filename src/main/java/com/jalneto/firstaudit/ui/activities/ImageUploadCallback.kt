/*
 * Handles the reply for one image upload within the activity's upload run. An exact reply
 * "200#X#<image id>" marks the image uploaded, saves it and counts a success. Any other reply, or
 * a failure, counts a failure instead. In every case the activity's isUploadImageCompleted is
 * called again with the same list, token and flag. Progress is recalculated from successes plus
 * failures.
 */
package com.jalneto.firstaudit.ui.activities

import android.util.Log

import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.extensions.loadingScreenChangProgress
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.createOrUpdate

internal class ImageUploadCallback(
    private val imageInformation: ImageInformation,
    private val activity: AssignmentDetailViewActivity,
    private val faAssignment: FAAssignment,
    private val imagesToUpload: ArrayList<ImageInformation>,
    private val accessToken: String,
    private val isFinish: Boolean
) :
    WebService.UploadImageCallBack {
    override fun uploadSuccess(dataString: String, id: String) {
        Log.d("webservice", "uploadSuccess: ${dataString}")
        // For image id "img5", only "200#X#img5" counts as success. Any other text is treated as a
        // failure, and the image stays unmarked.
        if (dataString == "200#X#${imageInformation.faImage.imageId}") {
            imageInformation.faImage.isUploaded = true
            imageInformation.faImage.createOrUpdate()
            activity.imageUploadedSuccess += 1
             activity.isUploadImageCompleted(faAssignment, imagesToUpload, accessToken, isFinish);
        } else {
            activity.imageUploadedFailed += 1
            activity.isUploadImageCompleted(faAssignment, imagesToUpload, accessToken, isFinish);
        }
        // On this path progress is updated after control is handed back to the activity.
        // uploadFailed updates progress first.
        var percentage = activity.getPercentageImageCount(activity.imageUploadedSuccess + activity.imageUploadedFailed)
        Log.d("webservice", "percentage: ${percentage}")
        // An empty result from getPercentageImageCount leaves the loading screen unchanged.
        if (percentage != "") {
            activity.loadingScreenChangProgress(percentage)
        }

    }

    override fun uploadFailed(volleyError: String, id: String) {
        Log.d("webservice", "uploadFailed: ${volleyError}")
        activity.imageUploadedFailed += 1
        var percentage = activity.getPercentageImageCount(activity.imageUploadedSuccess + activity.imageUploadedFailed)
        Log.d("webservice", "percentage: ${percentage}")
        if (percentage != "") {
            activity.loadingScreenChangProgress(percentage)
        }
        activity.isUploadImageCompleted(faAssignment, imagesToUpload, accessToken, isFinish);
    }
}
