/*
 * Shows server-side data for one tour in a WebView. onCreate reads the "tourId" and
 * "checklistName" extras, takes the base URL from the default preferences and, when a connection
 * is present, loads "<base>/web/v2/appconnect/customvalues/<tourId>" with a bearer Authorization
 * header built from the stored token. An anonymous WebViewClient turns load failures into the same
 * response: it hides the WebView, writes the details through DebugHelper, shows them in the error
 * TextView and opens a dialog whose confirm sends a debug file. Failed sub-resource requests are
 * only logged, and the page stays visible.
 */
package com.jalneto.firstaudit.ui.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.DelegatesExt
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.DebugHelper
import org.jetbrains.anko.textColor
import java.util.HashMap

class ShowDataFromBackendActivity : AppCompatActivity() {
    val accessToken: String by DelegatesExt.preference(this, "keyAuthToken", "")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_data_from_backend)
        configureView()

        // Without a "tourId" extra nothing is loaded and no alert appears; only the colors and the
        // back button are set up.
        if (intent.hasExtra("tourId")) {
            val tourId = intent.getStringExtra("tourId")


            tourId?.let {
                val title = intent.getStringExtra("checklistName")
                if (title != null) {
                    findViewById<TextView>(R.id.editTxtShowDataTitle).text = title
                }

                // urlBase is null only when App.prefsDefault is null, and then nothing loads and
                // no alert is shown; a missing preference returns the default "" and the load
                // still goes ahead.
                val urlBase = App.prefsDefault?.getString(resources.getString(R.string.connection), "")

                urlBase?.let {
                    // Connectivity is checked once, before loading; failures that happen later
                    // reach the client callbacks below.
                    if (this.isConnected()) {
                        val headerMap: HashMap<String, String> = HashMap()
                        // The token is read from the preference delegate at this moment, so the
                        // header carries whatever token is stored when onCreate runs.
                        headerMap["Authorization"] = "Bearer $accessToken"

                        // Example: base "X" and tourId "42" give
                        // "X/web/v2/appconnect/customvalues/42". onReceivedHttpError compares
                        // failing URLs against this exact string.
                        val Urlfinal = "$it/web/v2/appconnect/customvalues/$tourId"

                        val webView = this.findViewById<WebView>(R.id.showDataWebView)

                        // Zoom is enabled with built-in gestures but without the on-screen zoom
                        // buttons.
                        webView.loadUrl(Urlfinal, headerMap)
                        webView.settings.builtInZoomControls = true
                        webView.settings.displayZoomControls = false
                        webView.settings.setSupportZoom(true)
                        webView.webViewClient = object : WebViewClient() {
                            // Handles failures that come with an error code rather than an HTTP
                            // status. The raw description is shown in the dialog and is also the
                            // text sent with the debug file.
                            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                                findViewById<WebView>(R.id.showDataWebView).visibility = View.GONE
                                DebugHelper.writeExceptionError("ShowDataFromBackendActivity",
                                        "errorCode: $errorCode,\ndescription: $description,\n failingUrl: $failingUrl", "")
                                val errorText = "errorCode: $errorCode,\ndescription: $description"
                                val errorTextView = findViewById<TextView>(R.id.showDataFromBackendErrorTextView)
                                errorTextView.visibility = View.VISIBLE
                                errorTextView.text = errorText
                                // Only a confirming click sends the debug file; dismissing the
                                // dialog keeps the error only in the local log written above.
                                AlertDialogUtility(this@ShowDataFromBackendActivity).alertConfirmMessage(
                                        title = R.string.connectionError,
                                        messageText = description,
                                        alertCallBack = object : AlertDialogUtility.AlertCallBack {
                                            override fun confirmAlertOnBottomClick(confirm: Boolean) {
                                                if (confirm) {
                                                    DebugHelper.sendDebugFile(webView.context, "error Show Data From Backend", description)
                                                }
                                            }
                                        }
                                )
                            }

                            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                                // errors of sub-resources (e.g. favicon.ico) are only logged
                                if (request == null || !request.isForMainFrame) {
                                    if (request?.url?.toString() != Urlfinal) {
                                        Log.e("ShowDataFromBackend", "favicon.ico request error${errorResponse?.statusCode}${errorResponse?.reasonPhrase}")
                                        val subResourceError = "statusCode: ${errorResponse?.statusCode},\nreasonPhrase: ${errorResponse?.reasonPhrase},\nfailingUrl: ${request?.url?.toString()}"
                                        DebugHelper.writeExceptionError("ShowDataFromBackendActivity",
                                                "$subResourceError,\nfailingUrl: $Urlfinal", "")
                                        super.onReceivedHttpError(view, request, errorResponse)
                                        return
                                    }
                                }
                                // From here on, request is non-null, because null requests return
                                // above. The dialog message shows only the failing host, while the
                                // logged line also appends the full Urlfinal.
                                findViewById<WebView>(R.id.showDataWebView).visibility = View.GONE
                                val errorMessage = "statusCode: ${errorResponse?.statusCode},\nreasonPhrase: ${errorResponse?.reasonPhrase},\nfailingUrl: ${request!!.url.host}"
                                DebugHelper.writeExceptionError("ShowDataFromBackendActivity",
                                        "$errorMessage,\nfailingUrl: $Urlfinal", "")
                                // The error view shows a short form, for example "Not Found: 404".
                                val errorText = "${errorResponse?.reasonPhrase}: ${errorResponse?.statusCode}"
                                val errorTextView = findViewById<TextView>(R.id.showDataFromBackendErrorTextView)
                                errorTextView.visibility = View.VISIBLE
                                errorTextView.text = errorText
                                AlertDialogUtility(this@ShowDataFromBackendActivity).alertConfirmMessage(
                                        title = R.string.connectionError,
                                        messageText = errorMessage,
                                        alertCallBack = object : AlertDialogUtility.AlertCallBack {
                                            override fun confirmAlertOnBottomClick(confirm: Boolean) {
                                                if (confirm) {
                                                    DebugHelper.sendDebugFile(webView.context, "error Show Data From Backend",
                                                            errorResponse?.reasonPhrase.toString())
                                                }
                                            }
                                        }
                                )
                                // super is called on both paths, after the activity's own
                                // handling.
                                super.onReceivedHttpError(view, request, errorResponse)
                            }
                        }
                    } else {
                        // When offline, only a notice is shown; the WebView stays empty.
                        AlertDialogUtility(this).showMessage(
                                R.string.noticeLabel,
                                R.string.noInternetAlert
                        )
                    }
                }
            }
        }

        // The back button is wired for every launch, whether or not a page was loaded.
        findViewById<ImageView>(R.id.buttonBackShowData).setOnClickListener { finish() }
    }

    /**
     * Applies the configured colors c1, c2 and c4 to the layout, the back button and the title. It
     * runs before any content is loaded.
     */
    private fun configureView() {
        findViewById<ConstraintLayout>(R.id.ShowDataFromBackendViewLayout)
                .setBackgroundColor(configurationModules.colors.c1)
        findViewById<ImageView>(R.id.buttonBackShowData)
                .setBackgroundColor(configurationModules.colors.c2)
        findViewById<TextView>(R.id.editTxtShowDataTitle)
                .textColor = configurationModules.colors.c4
    }

}
