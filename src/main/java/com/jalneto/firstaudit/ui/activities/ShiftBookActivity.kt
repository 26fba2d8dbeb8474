/*
 * Logs the user into a web backend inside a WebView and then shows its shift book page. onCreate
 * reads the saved connection URL from App.prefsDefault, checks the network, shows a loading screen
 * and loads the backend login page. The WebViewClient drives the rest: it fills the saved
 * credentials into the login form once, moves from the dashboard to the overviewboard page and
 * hides the loading screen there. Each failure path (missing URL, unexpected page, load error,
 * HTTP error) writes a DebugHelper entry and opens a confirm dialog whose answer arrives in
 * confirmAlertOnBottomClick, which closes the screen.
 */
package com.jalneto.firstaudit.ui.activities

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.DelegatesExt
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.DebugHelper
import kotlinx.android.synthetic.main.activity_shift_book.*
import org.json.JSONObject

class ShiftBookActivity : AppCompatActivity(), AlertDialogUtility.AlertCallBack {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shift_book)

        configureView()


        val prefsUtilDefault = App.prefsDefault

        // An empty default means no saved connection; takeIf then turns it into null so the whole
        // login block is skipped.
        val connection = prefsUtilDefault?.getString(resources.getString(R.string.connection), "")

        // Captured by the WebViewClient below; once true, a later login page is no longer filled
        // and submitted again.
        var login: Boolean = false

        val errorMessage =  connection?.takeIf { it.isNotEmpty() }?.let {connectionBackendUrl ->
            if (!isConnected())
                AlertDialogUtility(this).showMessage(R.string.noticeLabel, R.string.noInternetAlert)
            else{

                showLoadingScreen(string(R.string.login_label_loading), "", "", configurationModules.colors.c2)
                val urlBackend = "$connectionBackendUrl/web/login?&webview=true"
                val myWebView: WebView = findViewById(R.id.shiftBookWebView)

                // Zoom option
                myWebView.settings.builtInZoomControls = true
                myWebView.settings.displayZoomControls = false
                myWebView.settings.setSupportZoom(true)
                // JavaScript must be enabled for the evaluateJavascript call that fills and
                // submits the login form.
                myWebView.settings.javaScriptEnabled = true
                myWebView.settings.domStorageEnabled = true


                // Webview load and login process
                myWebView.webViewClient = object : WebViewClient() {

                    //events on login
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)

                        // Fires on each finished page; the form is filled only for a URL
                        // containing login, on the same scheme, host and port as urlBackend, and
                        // only the first time.
                        if (url?.contains("login", true) == true && !login && isSameOrigin(url, urlBackend)) {      //login page content

                            login = true

                            //if statement for login is necessary to avoid a loop
                            val fillLoginFields =
                                "document.getElementById('username').value = ${JSONObject.quote(userName)};" +
                                        "javascript:document.getElementById('password').value = ${JSONObject.quote(password)}" +
                                        ";document.forms[0].submit()"

                            // JSONObject.quote turns each credential into a quoted, escaped string
                            // literal, e.g. a"b becomes "a\"b", so the value can't end the script
                            // string early; the script then submits the page's first form.
                            view?.evaluateJavascript(fillLoginFields, null)
                        }else if ((url?.contains("dashboard", true)) == true) { //content after successful login
                            // A dashboard URL means the login went through; the view moves on to
                            // the overview board, whose finished load reaches the next branch.
                            myWebView.loadUrl("$connectionBackendUrl/web/shiftbook/overviewboard")
                        }else if ((url?.contains("overviewboard", true)) == true) {
                            // Only here does the loading screen shown before the first load go
                            // away.
                            this@ShiftBookActivity.hideLoadingScreen()
                        }else{
                            // Any other URL lands here, including a second login page after login
                            // is already true, e.g. when the form comes back after wrong
                            // credentials; the password is masked in the log.
                            DebugHelper.writeExceptionError(ShiftBookActivity::class.java.simpleName, "\ndescription: login error: backendUrl: $connectionBackendUrl, username: $userName, password ***","")
                            AlertDialogUtility(this@ShiftBookActivity).alertConfirmMessage(R.string.connectionError, R.string.connectionShiftBookErrorSendEmailMessage, null, null, null, this@ShiftBookActivity)
                        }
                    }

                    //On received Error
                    override fun onReceivedError(view: WebView, errorCode: Int,
                                                 description: String, failingUrl: String) {
                        // This four-argument callback reports network-level failures such as an
                        // unreachable host, not HTTP status codes.
                        DebugHelper.writeExceptionError(ShiftBookActivity::class.java.simpleName, "errorCode: $errorCode,\ndescription: $description,\n" +
                                " failingUrl: $failingUrl","")
                        AlertDialogUtility(this@ShiftBookActivity).alertConfirmMessage(R.string.connectionError, R.string.connectionShiftBookErrorSendEmailMessage, null, null, null, this@ShiftBookActivity)
                    }

                    //Get URL error
                    override fun onReceivedHttpError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        errorResponse: WebResourceResponse?
                    ) {
                        val isForMainFrame = request?.isForMainFrame ?: false
                        val requestUrl = request?.url?.toString()
                        // Subresource failures are logged with the full request URL, main-frame
                        // failures only with the host; both still show the error dialog below, so
                        // a failing favicon also ends the screen.
                        if (!isForMainFrame && requestUrl != urlBackend) {
                            Log.e(
                                "ShowDataFromBackend",
                                "favicon.ico request error" + errorResponse?.statusCode + errorResponse?.reasonPhrase
                            )
                            DebugHelper.writeExceptionError(
                                ShiftBookActivity::class.java.simpleName,
                                "statusCode: ${errorResponse?.statusCode},\nreasonPhrase: ${errorResponse?.reasonPhrase},\n" +
                                        "failingUrl: ${requestUrl},\nfailingUrl: $urlBackend",
                                ""
                            )
                        } else {
                            // Reached only with a non-null request: a null request gives
                            // isForMainFrame false and requestUrl null, which takes the first
                            // branch, so the !! below cannot throw.
                            DebugHelper.writeExceptionError(
                                ShiftBookActivity::class.java.simpleName,
                                "statusCode: ${errorResponse?.statusCode},\nreasonPhrase: ${errorResponse?.reasonPhrase},\n" +
                                        "failingUrl: ${request!!.url.host},\nfailingUrl: $urlBackend",
                                ""
                            )
                        }
                        AlertDialogUtility(this@ShiftBookActivity).alertConfirmMessage(R.string.connectionError, R.string.connectionShiftBookErrorSendEmailMessage, null,null, null, this@ShiftBookActivity)
                        super.onReceivedHttpError(view, request, errorResponse)
                    }
                }
                myWebView.loadUrl(urlBackend)
            }
        }
        // errorMessage is null only when no connection value was saved and the let block never ran.
        // Otherwise it holds the block's result, even after the no-internet notice.
        if (errorMessage == null){
            // Only the saved connection is missing here; the user name is logged and the password
            // masked.
            DebugHelper.writeExceptionError(ShiftBookActivity::class.java.simpleName, "\ndescription: login error: backendUrl: not found, username: $userName, password ***","")
            AlertDialogUtility(this).alertConfirmMessage(R.string.connectionError, R.string.connectionShiftBookErrorSendEmailMessage, null, null, null, this@ShiftBookActivity)
        }

        // The back button closes the screen at any point, also while the page is still loading.
        buttonBackShiftBook.setOnClickListener {
            finish()
        }

    }
    /**
     * Every dialog answer closes the activity; confirming first sends the debug file.
     */
    override fun confirmAlertOnBottomClick(confirm: Boolean) {
        if (confirm) {
            DebugHelper.sendDebugFile(this, "error Shift Book","")
        }

        finish()
    }
    private fun isSameOrigin(url: String?, base: String): Boolean {
        if (url == null) return false
        val target = Uri.parse(url)
        val origin = Uri.parse(base)
        if (target.host == null || origin.host == null) return false
        return target.scheme.equals(origin.scheme, true) &&
                target.host.equals(origin.host, true) &&
                target.port == origin.port
    }

    /**
     * Runs right after setContentView, since the synthetic view references need the inflated
     * layout.
     */
    private fun configureView() {
        //Background
        ShiftBookViewLayout.setBackgroundColor(configurationModules.colors.c1)

        //Button
        buttonBackShiftBook.setBackgroundColor(configurationModules.colors.c2)

        //Titel
        editTxtShiftBookTitle.setTextColor(configurationModules.colors.c4)
    }

    val accessToken : String by DelegatesExt.preference(this, "keyAuthToken", "")

    /**
     * Read through DelegatesExt.preference with an empty-string default; used in the login script
     * and in error logs.
     */
    val userName : String by DelegatesExt.preference(this, "KeyUserName", "")
    val password : String by DelegatesExt.preference(this, "KeyUserPassword", "")
}
