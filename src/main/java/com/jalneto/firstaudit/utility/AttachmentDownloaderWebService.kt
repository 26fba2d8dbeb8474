package com.jalneto.firstaudit.utility

import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAChecklist
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.extensions.attachmentFile
import com.jalneto.firstaudit.extensions.attachmentUserFile
import com.jalneto.firstaudit.extensions.isUrlValid
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.termsChecklistFile
import com.jalneto.firstaudit.helper.DebugHelper
import com.vicpin.krealmextensions.createOrUpdate
import java.io.FileOutputStream
import java.net.HttpURLConnection

/**
 * Download helpers built on Volley. Each call adds its request to the app's shared queue, with a
 * 60 s socket timeout and the response cache turned off.
 */
object AttachmentDownloaderWebService {

    /**
     * Callback for the file downloads. downloadAttachmentFileOfUser passes forUserFile = true on
     * both outcomes, and the other two methods leave it false, so one listener can tell which kind
     * of download finished.
     */
    interface AttachmentDownloaderCallBack {
        fun fetchSuccess(attachmentPath: String, forUserFile: Boolean = false)
        fun fetchFailed(errorString: String, forUserFile: Boolean = false)
    }

    /**
     * Callback for collaborativeDownloadImage, which hands back the raw response bytes and writes
     * no file.
     */
    interface CollaborativeDownloaderCallBack {
        fun fetchSuccess(data: ByteArray)
        fun fetchFailed(errorString: String)
    }

    /**
     * Set to true by any file download whose URL fails isUrlValid, and no code in this object sets
     * it back to false. Once it is true, every later redirect in any of the three file methods
     * goes to fetchFailed instead of retrying over https.
     */
    private var isUrlNotValid = false

    // ------------------------------- Download Attachment File -----------------------------------

    fun downloadAttachmentFile(attachmentUrl: String, assignmentId: String, question: FAQuestion, accessToken: String, callBack: AttachmentDownloaderCallBack) {
        val newUrl: String
        if (!attachmentUrl.isUrlValid()) {
            newUrl = "https://$attachmentUrl"
            isUrlNotValid = true
        } else newUrl = attachmentUrl
        val request = InputStreamVolleyRequest(Request.Method.GET,
                newUrl,
                Response.Listener { response ->
                    val file = attachmentFile(assignmentId, attachmentUrl.substringAfterLast("/"))
                    // Every branch gives true or false, so the nullable type never holds null.
                    val fileSaved: Boolean? = try {
                        if (response != null) {
                            Log.d("downloadFile" ,"success")
                            // use closes the stream even when write throws. The exception is then
                            // caught below and counts as a failed save.
                            FileOutputStream(file).use { it.write(response) }
                            true
                        } else {
                            Log.d("downloadFile" ,"attachment File is null: attachmentUrl,$attachmentUrl")
                            false
                        }
                    } catch (e: Exception) {
                        Log.d("downloadFile" ,"UNABLE TO Save Attachment FILE: attachmentUrl, $attachmentUrl,error: $e")
                        false
                    }
                    // The path is stored on the question and saved with createOrUpdate before
                    // fetchSuccess runs, so code inside the callback that reads the question
                    // already sees the new path.
                    if (fileSaved == true) {
                        question.infoBox = file.absolutePath
                        question.createOrUpdate()
                        callBack.fetchSuccess(file.absolutePath)
                    }
                    else callBack.fetchFailed("UNABLE TO Save Attachment FILE: attachmentUrl, $attachmentUrl")
                }, Response.ErrorListener { error ->
            Log.d("downloadFile" ,"Error UNABLE TO DOWNLOAD FILE: attachmentUrl, $attachmentUrl, $error")
            // networkResponse is null when no HTTP response came back, such as on a timeout or a
            // lost connection. That case falls through to the run block below.
            error.networkResponse?.also {

                // On a redirect, retry the download over https
                when(it.statusCode) {
                    // For HTTP 301, 302 and 303 the whole method runs again with a new request, so
                    // the retry gets the same file naming, saving and callback handling.
                    HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection
                        .HTTP_SEE_OTHER -> if(!isUrlNotValid) downloadAttachmentFile("https://$attachmentUrl", assignmentId, question, accessToken, callBack)
                    else     {
                        Log.d("downloadFile", exceptionHandling(error))
                        callBack.fetchFailed(error.message ?: "")
                    }
                    else -> {
                        Log.d("downloadFile", exceptionHandling(error))
                        callBack.fetchFailed(error.message ?: "")
                    }
                }
            } ?: run {
                Log.d("downloadFile", exceptionHandling(error))
                callBack.fetchFailed(error.message ?: "")
            }

        }, null, accessToken)
        // Volley's DefaultRetryPolicy adds the timeout multiplied by the backoff multiplier on
        // each retry. With the defaults of one retry and a multiplier of 1, the first attempt
        // waits 60000 ms and the retry waits 120000 ms.
        val socketTimeout = 60000//1 minutes
        val policy = DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        request.retryPolicy = policy
        // Caching is turned off, so each call fetches the bytes again and overwrites the local
        // file. The request joins the app's one shared queue.
        request.setShouldCache(false)
        App.newInstance.addToRequestQueue(request)
    }

    // ------------------------------- Download Attachment File of User -----------------------------------

    fun downloadAttachmentFileOfUser(attachmentUrl: String, userID: String, accessToken: String, callBack: AttachmentDownloaderCallBack) {
        // The URL is normalised the same way as in downloadAttachmentFile, and this also sets the
        // shared isUrlNotValid flag.
        val newUrl: String
        if (!attachmentUrl.isUrlValid()) {
            newUrl = "https://$attachmentUrl"
            isUrlNotValid = true
        } else newUrl = attachmentUrl
        val request = InputStreamVolleyRequest(Request.Method.GET,
                newUrl,
                Response.Listener { response ->
                    val file = attachmentUserFile(userID, attachmentUrl.substringAfterLast("/"))
                    val fileSaved: Boolean = try {
                        if (response != null) {
                            Log.d("downloadFile" ,"success")
                            FileOutputStream(file).use { it.write(response) }
                            true
                        } else {
                            Log.d("downloadFile" ,"attachment File is null: attachmentUrl, $attachmentUrl")
                            false
                        }
                    } catch (e: Exception) {
                        Log.d("downloadFile" ,"UNABLE TO Save Attachment FILE: attachmentUrl, $attachmentUrl, $e")
                        false
                    }
                    // Unlike the other two file methods, this one updates no model. The caller
                    // gets only the path, with forUserFile set to true.
                    if (fileSaved) callBack.fetchSuccess(file.absolutePath, true)
                    else callBack.fetchFailed("UNABLE TO Save Attachment FILE: attachmentUrl, $attachmentUrl,", true)
                }, Response.ErrorListener { error ->
            Log.d("downloadFile" ,"Error UNABLE TO DOWNLOAD FILE: attachmentUrl, $attachmentUrl, $error")
            error.networkResponse?.also {

                // On a redirect, retry the download over https
                when(it.statusCode) {
                    // On a redirect this retries into this same method, so the retry keeps userID
                    // and the forUserFile = true marking.
                    HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection
                        .HTTP_SEE_OTHER -> if(!isUrlNotValid) downloadAttachmentFileOfUser("https://$attachmentUrl", userID, accessToken, callBack)
                    else     {
                        Log.d("downloadFile", exceptionHandling(error))
                        callBack.fetchFailed(error.message ?: "", true)
                    }
                    else -> {
                        Log.d("downloadFile", exceptionHandling(error))
                        callBack.fetchFailed(error.message ?: "", true)
                    }
                }
            } ?: run {
                Log.d("downloadFile", exceptionHandling(error))
                callBack.fetchFailed(error.message ?: "", true)
            }

        }, null, accessToken)
        val socketTimeout = 60000//1 minutes
        val policy = DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        request.retryPolicy = policy
        request.setShouldCache(false)
        App.newInstance.addToRequestQueue(request)
    }

    // ------------------------------- Download Terms Checklist File -----------------------------------

    fun downloadTermsChecklistFile(termsUrl: String, faChecklist: FAChecklist, accessToken: String, callBack: AttachmentDownloaderCallBack) {
        // termsChecklistFile takes only the last path segment and no checklist id. Two terms URLs
        // that end in the same segment therefore map to the same file, and the second download
        // overwrites the first.
        val newUrl: String
        if (!termsUrl.isUrlValid()) {
            newUrl = "https://$termsUrl"
            isUrlNotValid = true
        } else newUrl = termsUrl
        val request = InputStreamVolleyRequest(Request.Method.GET,
                newUrl,
                Response.Listener { response ->
                    val file = termsChecklistFile(termsUrl.substringAfterLast("/"))
                    val fileSaved: Boolean = try {
                        if (response != null) {
                            Log.d("downloadFile" ,"success")
                            FileOutputStream(file).use { it.write(response) }
                            true
                        } else {
                            Log.d("downloadFile" ,"attachment File is null: termsUrl, $termsUrl")
                            false
                        }
                    } catch (e: Exception) {
                        Log.d("downloadFile" ,"UNABLE TO Save Attachment FILE: termsUrl, $termsUrl, $e")
                        false
                    }
                    if (fileSaved) {
                        // The saved path is stored on the checklist as termsPath and persisted
                        // before the callback runs.
                        faChecklist.termsPath = file.absolutePath
                        faChecklist.createOrUpdate()
                        callBack.fetchSuccess(file.absolutePath)
                    } else callBack.fetchFailed("UNABLE TO Save Attachment FILE: termsUrl, $termsUrl")
                }, Response.ErrorListener { error ->
            Log.d("downloadFile" ,"Error UNABLE TO DOWNLOAD FILE: termsUrl, $termsUrl, $error")
            error.networkResponse?.also {

                // On a redirect, retry the download over https
                when(it.statusCode) {
                    HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection
                        .HTTP_SEE_OTHER ->
                    {
                        // This is the same one-time https retry as the other methods, guarded by
                        // the shared flag.
                        if(!isUrlNotValid) downloadTermsChecklistFile("https://$termsUrl", faChecklist, accessToken, callBack)
                        else {
                            Log.d("downloadFile", exceptionHandling(error))
                            callBack.fetchFailed(error.message ?: "")
                        }
                    }
                    else -> {
                        Log.d("downloadFile", exceptionHandling(error))
                        callBack.fetchFailed(error.message ?: "")
                    }
                }
            } ?: run {
                Log.d("downloadFile", exceptionHandling(error))
                callBack.fetchFailed(error.message ?: "")
            }

        }, null, accessToken)
        val socketTimeout = 60000//1 minutes
        val policy = DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        request.retryPolicy = policy
        request.setShouldCache(false)
        App.newInstance.addToRequestQueue(request)
    }


    /**
     * This method does no URL normalisation, redirect retry or exceptionHandling lookup. The
     * response bytes go straight to the callback, and on failure the caller gets only the Volley
     * error message, or an empty string when there is none.
     */
    fun collaborativeDownloadImage(imageUrl: String, accessToken: String, callBack: CollaborativeDownloaderCallBack) {
        val request = InputStreamVolleyRequest(Request.Method.GET,
                imageUrl,
                Response.Listener { response ->
                    callBack.fetchSuccess(response)
                }, Response.ErrorListener { error ->
            Log.d("downloadFile" ,"Error UNABLE TO DOWNLOAD FILE: termsUrl, $imageUrl, $error")
            callBack.fetchFailed(error.message ?: "")
        }, null, accessToken)
        val socketTimeout = 60000//1 minutes
        val policy = DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        request.retryPolicy = policy
        request.setShouldCache(false)
        App.newInstance.addToRequestQueue(request)
    }

    // ------------------------------- Exception Handling --------------------------------

    private fun exceptionHandling(volleyError: VolleyError): String {
        // This default survives only for an HTTP 500 when no localized common message can be
        // loaded.
        var errorMessage = "An error occurred!"
        // When there is no HTTP response, there is no status code to map. The message is the
        // error's own toString, and nothing goes to the debug file.
        if (volleyError.networkResponse == null) {
            errorMessage = volleyError.toString()
        } else {
            // Only errors that carry an HTTP response are written to the debug file.
            writeVolleyErrorToDebugFile(volleyError)
            val statusCode = volleyError.networkResponse.statusCode
            when (statusCode) {
                // A null App.instance gives the English fallback text. The same holds for the 403
                // and 404 cases below.
                HttpURLConnection.HTTP_UNAUTHORIZED -> errorMessage = App.instance?.string(R.string.unAuthorizedMessage)
                        ?: "The token is invalid or expired"
                HttpURLConnection.HTTP_FORBIDDEN -> errorMessage = App.instance?.string(R.string.accessDeniedMessage)
                        ?: "You need the permission to perform this action"
                HttpURLConnection.HTTP_NOT_FOUND -> errorMessage = App.instance?.string(R.string.requestNotFoundMessage)
                        ?: "The request URL was not found on the server"

                // Any status code not listed here, such as 400, falls to the else branch and uses
                // the error's toString.
                HttpURLConnection.HTTP_INTERNAL_ERROR -> errorMessage = App.instance?.string(R.string.commonErrorMessage)
                        ?: errorMessage
                else -> errorMessage = volleyError.toString()
            }
        }
        return errorMessage
    }

    /**
     * Builds text with the error message, the status code and the response body, writes it
     * together with the error's toString through DebugHelper, and returns the same text.
     */
    private fun writeVolleyErrorToDebugFile(volleyError: VolleyError): String {
        var errorDetail = "error: ${volleyError.message ?: ""}\n"
        if (volleyError.networkResponse != null) {
            errorDetail += "statusCode: ${volleyError.networkResponse?.statusCode ?: ""}\n"
            if (volleyError.networkResponse?.data != null) {
                // Kotlin's String(ByteArray) decodes the body as UTF-8. A body in another charset
                // comes out garbled but does not throw.
                errorDetail += "data: ${String(volleyError.networkResponse.data)}\n"
            }
        }
        // The tag is fixed at "exceptionHandling" because exceptionHandling is the only caller in
        // this object.
        DebugHelper.writeExceptionError("exceptionHandling", "", "$volleyError\n$errorDetail")
        return errorDetail
    }
}
