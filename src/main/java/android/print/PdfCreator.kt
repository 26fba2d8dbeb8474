/*
 * Renders a WebView's content to an A4 PDF at 600 dpi with no margins. It hands the WebView's
 * print adapter to PdfPrint and passes the resulting file path, or a bare failure, back to the
 * caller's Callback.
 */
package android.print

import android.app.Activity
import android.webkit.WebView

import com.jalneto.firstaudit.R

object PdfCreator {

    interface Callback {
        fun success(path: String)
        fun failure()
    }

    fun createWebPdfJob(activity: Activity, webView: WebView, fileName: String, callback: Callback) {
        // The job name is the app name followed by " Document", and it is passed to
        // createPrintDocumentAdapter.
        val jobName = activity.getString(R.string.app_name) + " Document"
        val attributes = PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        val print = PdfPrint(attributes)
        val adapter = webView.createPrintDocumentAdapter(jobName)
        print.print(adapter, fileName, object : PdfPrint.CallbackPrint {
            override fun success(path: String) {
                callback.success(path)
            }

            // PdfPrint gives no failure detail, so the caller's failure() gets no arguments
            // either.
            override fun onFailure() {
                callback.failure()
            }
        })

    }
}
