/*
 * Adapts the attachment downloader's callback to PDFPreviewViewActivity, passing each success path
 * or error string, with its forUserFile flag, unchanged to the matching activity method.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.utility.AttachmentDownloaderWebService

class PdfAttachmentCallback(private val activity: PDFPreviewViewActivity) :
    AttachmentDownloaderWebService.AttachmentDownloaderCallBack {
    override fun fetchSuccess(attachmentPath: String, forUserFile: Boolean) {
        activity.fetchAttachmentSuccess(attachmentPath, forUserFile)
    }

    override fun fetchFailed(errorString: String, forUserFile: Boolean) {
        activity.fetchAttachmentFailed(errorString, forUserFile)
    }
}
