/*
 * After downloads, loads the activity's htmlTemplate into its PDF-sending web view, then hides the
 * loading screen.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.extensions.hideLoadingScreen

class PreviewLoadedAfterDownloadsCallback(private val activity: PDFPreviewViewActivity) :
    Function1<PDFPreviewViewActivity, Unit> {
    override fun invoke(it: PDFPreviewViewActivity) {
        activity.initializeWebViewSendPdf(activity.htmlTemplate)
        activity.hideLoadingScreen()
    }
}
