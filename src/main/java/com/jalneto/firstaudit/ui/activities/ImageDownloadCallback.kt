/*
 * Saves one downloaded image of an assignment to local storage, then hands control back to the
 * activity's download routine. The file name is the last path segment of the image URL. After the
 * bytes are written, the image's path is updated and stored in Realm. In every case, whether the
 * fetch fails, the write fails or both succeed, downloadImage is called again with the same list
 * and count.
 */
package com.jalneto.firstaudit.ui.activities

import android.util.Log
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.extensions.imageFile
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.utility.AttachmentDownloaderWebService
import com.vicpin.krealmextensions.createOrUpdate
import java.io.FileOutputStream

class ImageDownloadCallback(
    private val imageUrl: String,
    private val assignment: FAAssignment,
    private val image: FAImage,
    private val activity: AssignmentDetailViewActivity,
    private val imagesToDownloadArray: ArrayList<FAImage>,
    private val imageCount: Int
) : AttachmentDownloaderWebService.CollaborativeDownloaderCallBack {
    override fun fetchFailed(errorString: String) {
        activity.downloadImage(assignment, imagesToDownloadArray, imageCount)
    }

    override fun fetchSuccess(data: ByteArray) {
        val filePath = imageUrl.substringAfterLast("/")
        val attachmentFile = imageFile(assignment.id, filePath)
        val outPutFileStream: FileOutputStream
        try {
            Log.d("Collaborative", "download image success")
            outPutFileStream = FileOutputStream(attachmentFile)
            // use closes the stream even if write throws, and the path is stored only after the
            // write completes.
            outPutFileStream.use { it.write(data) }
            this.image.path = attachmentFile.absolutePath
            this.image.createOrUpdate()
        } catch (e: Exception) {
            DebugHelper.writeExceptionError(
                "collaborativeDownloadImage",
                "",
                "UNABLE TO Save Attachment FILE: termsUrl, $imageUrl, $e"
            )
            Log.d("Collaborative", "UNABLE TO Save Attachment FILE: termsUrl, $imageUrl, $e")
        }
        // Failed writes are only logged, so the download sequence continues past them.
        activity.downloadImage(assignment, imagesToDownloadArray, imageCount)

    }
}
