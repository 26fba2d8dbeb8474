/*
 * Does the same as the after-downloads callback: renders the activity's htmlTemplate into the
 * PDF-sending web view, then removes the loading screen.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.extensions.hideLoadingScreen

class PreviewLoadedWithoutDownloadsCallback(private val activity: PDFPreviewViewActivity) :
    Function1<PDFPreviewViewActivity, Unit> {
    override fun invoke(it: PDFPreviewViewActivity) {
        activity.initializeWebViewSendPdf(activity.htmlTemplate)
        activity.hideLoadingScreen()
    }
}
