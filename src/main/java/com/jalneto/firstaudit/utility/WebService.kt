/*
 * Sends the app's server calls through Volley and hands each outcome to a callback interface
 * supplied by the caller, declared at the end of the object. Each request method writes a start
 * line to the shared debugFile, builds a StringRequest or VolleyMultipartRequest, adds a Bearer
 * Authorization header except for the token request, and queues it on App.newInstance. Most of
 * them set a 60 s timeout and turn caching off. Most failures pass through exceptionHandling,
 * which logs the error, shows a dialog chosen by HTTP status, and runs the caller's failure method
 * only once the dialog is answered. The auth token in sharedPrefs is cleared after a failed token
 * request and whenever a 401 dialog is answered.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import android.content.Intent
import android.util.Log
import android.util.Patterns
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.CheckOutStatus
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.ui.activities.LoginActivity
import java.util.Calendar
import kotlin.text.Charsets
import org.json.JSONObject

object WebService {

    /**
     * Posts params as form fields and passes the raw reply text to fetchSuccess without parsing
     * it. On failure the stored token is blanked first. A serverLink that Patterns.WEB_URL rejects
     * then goes to fetchFailedURLProblem with no dialog. A well-formed link goes through
     * exceptionHandling, whose dialog decides whether fetchFailed is reached; it is not reached
     * when a 401 dialog is confirmed and the login screen opens.
     */
    fun fetchAccessToken(context: Context, serverLink: String, params: Map<String, String>, callBack: AccessTokenCallBack) {
        // Only params.keys are written here and in Logcat, so the field values reach neither log.
        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchAccessToken: ${params.keys} *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} fetchAccessToken: serverLink: $serverLink, params: ${params.keys}")
        val stringRequest = object : StringRequest(Request.Method.POST, serverLink,
                Response.Listener { dataString ->
                    callBack.fetchSuccess(dataString)
                    Log.d("webservice", "${Calendar.getInstance().time}, fetchAccessToken")
                    debugFile.appendText("******************* ${Calendar.getInstance().time} fetchAccessToken: fetchSuccess *******************\n")

                },
                Response.ErrorListener { volleyError ->
                    Log.d("webservice", "${Calendar.getInstance().time},fetchAccessToken Error: $volleyError")
                    // This runs on every failure, a timeout included, so after any failed token
                    // request the stored token is an empty string and the earlier value is gone.
                    sharedPrefs.putValue(sharedPrefs.keyAuthToken,"")
                    // The link is validated only after the request has failed. A link this pattern
                    // rejects is reported as a URL problem and never opens a dialog or writes to
                    // the debug file.
                    if (!Patterns.WEB_URL.matcher(serverLink).matches()) {
                        Log.d("webservice", "${Calendar.getInstance().time},fetchAccessToken fetchFailedURLProblem")
                        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchAccessToken: fetchFailedURLProblem *******************\n")
                        callBack.fetchFailedURLProblem()

                    }
                    else {
                        exceptionHandling(context,volleyError, object : HandelErrorCallBack {
                            override fun handelFinish() {
                                callBack.fetchFailed(volleyError)
                            }
                        })
                    }
                }) {
            // StringRequest form-encodes this map as the POST body. The caller's map is returned
            // as is, with no fields added.
            override fun getParams(): Map<String, String> {
                return params
            }
        }
        // 60000 ms timeout with one retry. With a backoff multiplier of 1.0, Volley doubles the
        // timeout for the retry: the first attempt waits 60 s, the second 120 s, so the error
        // listener can fire up to about 180 s after queueing.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(60000, 1, 1.0f))
        App.newInstance.addToRequestQueue(stringRequest)
    }

    /**
     * Posts with an empty body and only the Bearer header, and passes the raw reply text to
     * fetchSuccess. The error path matches fetchAccessToken's, except that the stored token is
     * left untouched and nothing is logged before the URL check.
     */
    fun fetchData(context: Context, serverLink: String, accessToken: String, callBack: DataCallBack) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchData *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} fetchData: serverLink: $serverLink")
        val stringRequest = object : StringRequest(Request.Method.POST,serverLink,
                Response.Listener { response ->
                    Log.d("webservice", "${Calendar.getInstance().time} fetchData: fetch Success")
                    debugFile.appendText("******************* ${Calendar.getInstance().time} fetchData: fetch Success *******************\n")
                    callBack.fetchSuccess(response)

                },
                Response.ErrorListener { volleyError ->
                    if (!Patterns.WEB_URL.matcher(serverLink).matches()){
                        Log.d("webservice", "${Calendar.getInstance().time} fetchData: fetchFailedURLProblem")
                        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchData: fetchFailedURLProblem *******************\n")
                        callBack.fetchFailedURLProblem()
                    }
                    else {
                        exceptionHandling(context,volleyError, object : HandelErrorCallBack {
                            override fun handelFinish() {
                                callBack.fetchFailed(volleyError)
                            }
                        })
                    }
                }){
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer $accessToken"
                return headers
            }
        }
        // Zero retries means a single 60 s attempt, and with no retry the multiplier has no
        // effect. Turning caching off keeps Volley's cache out of this request.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(60000, 0, 1.0f))
        stringRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(stringRequest)
    }

    /**
     * Fetches with GET and passes the body to fetchSuccess as a decoded String. Only 401 and 403
     * get dialogs here. Any other status, or an error with no network response such as a timeout,
     * calls fetchFailed at once, with no dialog, nothing written to the debug file and no URL
     * check.
     */
    fun fetchPDF(context: Context, serverLink: String, accessToken: String, callBack: PDFCallBack) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchPDF *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} fetchPDF, serverLink: $serverLink")
        val stringRequest = object : StringRequest(Request.Method.GET, serverLink,
                Response.Listener { response ->
                    Log.d("webservice", "${Calendar.getInstance().time} fetchPDF, fetch Success")
                    debugFile.appendText("******************* ${Calendar.getInstance().time} fetchPDF: fetch Success*******************\n")
                    callBack.fetchSuccess(response)
                },
                Response.ErrorListener { volleyError ->
                    Log.d("webservice", "${Calendar.getInstance().time} fetchPDF, error: $volleyError")
                    // networkResponse is null when no HTTP reply arrived, so the status checks
                    // below run only for answers from the server.
                    val response = volleyError.networkResponse
                    if (response != null) {
                        val statusCode = response.statusCode
                        // Both dialog branches defer fetchFailed to handelFinish. For 401,
                        // confirming the dialog opens the login screen and fetchFailed is never
                        // called.
                        if (401 == statusCode) {
                            val utility = AlertDialogUtility(context)
                            handleInvalidToken(utility,object : HandelErrorCallBack {
                                override fun handelFinish() {
                                    callBack.fetchFailed(volleyError)
                                }
                            })
                        } else if (403 == statusCode) {
                            val utility = AlertDialogUtility(context)
                            handleAccessDenied(utility,object : HandelErrorCallBack {
                                override fun handelFinish() {
                                    callBack.fetchFailed(volleyError)
                                }
                            })
                        } else {
                            callBack.fetchFailed(volleyError)
                        }
                    } else {
                        callBack.fetchFailed(volleyError)

                    }
                }){
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer $accessToken"
                return headers
            }
        }
        stringRequest.setRetryPolicy(DefaultRetryPolicy(60000, 0, 1.0f))
        stringRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(stringRequest)

    }

    /**
     * Same flow as fetchPDF but with POST. A serverLink that Patterns.WEB_URL rejects is checked
     * first and reported through the ordinary fetchFailed with no dialog, because
     * ConfigurationCallBack has no separate URL-problem method.
     */
    fun fetchConfiguration(context: Context, serverLink: String, accessToken: String, callBack: ConfigurationCallBack) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchConfiguration *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} fetchConfiguration, serverLink: $serverLink")
        val request = object: StringRequest( Method.POST, serverLink,
                Response.Listener { response ->
                    Log.d("webservice", "${Calendar.getInstance().time} fetchConfiguration, fetch Success")
                    debugFile.appendText("******************* ${Calendar.getInstance().time} fetchConfiguration: fetch Success *******************\n")
                    callBack.fetchSuccess(response)

                }, Response.ErrorListener { error ->
            Log.d("webservice", "${Calendar.getInstance().time} fetchConfiguration, $error")
            if (!Patterns.WEB_URL.matcher(serverLink).matches()){
                callBack.fetchFailed(error)

            }
            else {
                val response = error.networkResponse
                if (response != null) {
                    val statusCode = response.statusCode
                    if (401 == statusCode) {
                        val utility = AlertDialogUtility(context)
                        handleInvalidToken(utility,object : HandelErrorCallBack {
                            override fun handelFinish() {
                                callBack.fetchFailed(error)
                            }
                        })
                    } else if (403 == statusCode) {
                        val utility = AlertDialogUtility(context)
                        handleAccessDenied(utility,object : HandelErrorCallBack {
                            override fun handelFinish() {
                                callBack.fetchFailed(error)
                            }
                        })
                    } else {
                        callBack.fetchFailed(error)
                    }
                } else {
                    callBack.fetchFailed(error)

                }
            }
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer $accessToken"
                return headers
            }
        }
        request.setRetryPolicy(DefaultRetryPolicy(60000, 0, 1.0f))
        request.setShouldCache(false)
        App.newInstance.addToRequestQueue(request)
    }

    /**
     * Posts jsonObject as the request body and echoes id into both callbacks; id is "-1" when not
     * given. This lets a caller that sends several checklists match each reply to its id. Failures
     * go through exceptionHandling, so fetchFailed waits for the dialog. The request is queued
     * with the tag string "webservice", as uploadImage's is.
     */
    fun sendChecklist(context: Context, serverLink: String, jsonObject: JSONObject, id: String = "-1", accessToken: String, callBack: SendChecklistCallBack) {
		debugFile.appendText("******************* ${Calendar.getInstance().time} sendChecklist *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} sendChecklist, serverLink: $serverLink, assignmentId: $id")
        val stringReq: StringRequest = object : StringRequest(Request.Method.POST, serverLink,
                Response.Listener { response ->
                    callBack.fetchSuccess(response, id)
                    Log.d("webservice", "${Calendar.getInstance().time} sendChecklist, Response: $response")
                    debugFile.appendText("******************* ${Calendar.getInstance().time} sendChecklist: fetchSuccess, Response: $response *******************\n")

                },
                Response.ErrorListener { volleyError ->
                    Log.d("webservice", "${Calendar.getInstance().time} sendData, Error: $volleyError")
                    exceptionHandling(context,volleyError, object : HandelErrorCallBack {
                        override fun handelFinish() {
                            callBack.fetchFailed(volleyError, id)
                        }
                    })
                }) {
            // The checklist is posted as the raw JSON body
            override fun getBody(): ByteArray? {
                // Volley calls getBody when it writes the request, so jsonObject is serialized at
                // send time, not when sendChecklist is called. The logged size is the UTF-8 byte
                // count, which exceeds the character count when the text holds non-ASCII
                // characters.
                val resultBytes = jsonObject.toString().toByteArray(Charsets.UTF_8)
                Log.d("webservice","sendChecklist size: ${resultBytes.size}")
                return resultBytes
            }

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer $accessToken"
                return headers
            }
        }
        // DEFAULT_BACKOFF_MULT is Volley's 1.0f, so this matches the 1.0f policies elsewhere. With
        // zero retries the multiplier changes nothing.
        stringReq.setRetryPolicy(DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        stringReq.setShouldCache(false)
        App.newInstance.addToRequestQueue(stringReq,"webservice")
    }

    /**
     * Posts with only the Bearer header and reports through fetchStatusSuccess or
     * fetchStatusFailed. Every failure goes through exceptionHandling's dialogs, a malformed link
     * included, since there is no URL check here. Its Logcat lines carry the fetchData label,
     * while its debug file lines use fetchLiveStatus.
     */
    fun fetchLiveStatus(context: Context, serverLink: String, accessToken: String, callBack: FetchLiveStatusCallBack) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchLiveStatus *******************\n")
        Log.d("webservice","${Calendar.getInstance().time} fetchData: serverLink: $serverLink")
        val stringRequest = object : StringRequest(Request.Method.POST,serverLink,
                Response.Listener { response ->
                    Log.d("webservice", "${Calendar.getInstance().time} fetchData: fetch Success")
                    debugFile.appendText("******************* ${Calendar.getInstance().time} fetchLiveStatus: fetch Success *******************\n")
                    callBack.fetchStatusSuccess(response)

                },
                Response.ErrorListener { volleyError ->
                    Log.d("webservice", "${Calendar.getInstance().time} fetchData, error: $volleyError")
                    exceptionHandling(context,volleyError, object : HandelErrorCallBack {
                        override fun handelFinish() {
                            callBack.fetchStatusFailed(volleyError)
                        }
                    })
                }){
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer $accessToken"
                return headers
            }
        }
        stringRequest.setRetryPolicy(DefaultRetryPolicy(60000, 0, 1.0f))
        stringRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(stringRequest)
    }

    /**
     * Parses the reply into CheckOutStatus with Gson and gives the caller either the object or an
     * error string. HTTP failures also arrive as a string: volleyError.toString(), passed on after
     * the exceptionHandling dialog is dismissed.
     */
    fun checkAllowedToCheckoutStation(context: Context, serverLink: String, accessToken: String, callBack: CheckAllowedToCheckoutStationCallBack){
        debugFile.appendText("******************* ${Calendar.getInstance().time} checkAllowedToCheckoutStation *******************\n")
        Log.d("webservice","${Calendar.getInstance().time} checkAllowedToCheckoutStation: serverLink: $serverLink")
        val stringRequest = object : StringRequest(Request.Method.POST,serverLink,
                Response.Listener { response ->
                    Log.d("webservice", "${Calendar.getInstance().time} checkAllowedToCheckoutStation: fetch Success")
                    debugFile.appendText("******************* ${Calendar.getInstance().time} checkAllowedToCheckoutStation: fetch Success*******************\n")
                    try {
                        val mCheckOutStatus = Gson().fromJson(response, CheckOutStatus::class.java)
                        // Gson returns null for an empty body, which lands in the else branch with
                        // the fixed text "No error code found". Any object that parses is passed
                        // on whatever its fields hold; forceCheckoutStation also checks success.
                        if(mCheckOutStatus != null){
                            callBack.fetchSuccess(mCheckOutStatus)
                        }
                        else{
                            val error = "No error code found"
                            DebugHelper.writeExceptionError("checkAllowedToCheckoutStation", response,error)
                            callBack.fetchFailed(error)
                        }
                        }
                    catch (e : JsonSyntaxException){
                        DebugHelper.writeExceptionError("checkAllowedToCheckoutStation", response, e.toString())
                        callBack.fetchFailed(e.toString())
                    }
                    catch (e : Exception){
                        DebugHelper.writeExceptionError("checkAllowedToCheckoutStation", response, e.toString())
                        callBack.fetchFailed(e.toString())
                    }

                },
                Response.ErrorListener { volleyError ->
                    Log.d("webservice", "${Calendar.getInstance().time} checkAllowedToCheckoutStation, error: $volleyError")
                    exceptionHandling(context,volleyError, object : HandelErrorCallBack {
                        override fun handelFinish() {
                            callBack.fetchFailed(volleyError.toString())
                        }
                    })
                }){
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer $accessToken"
                return headers
            }
        }
        stringRequest.setRetryPolicy(DefaultRetryPolicy(60000, 0, 1.0f))
        stringRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(stringRequest)
    }

    /**
     * Parses the reply the same way as checkAllowedToCheckoutStation, but reports success only
     * when the parsed CheckOutStatus has success == 1. For example, a reply that parses to success
     * 0 goes to fetchFailedForced with "No error code found". Parse errors and HTTP failures reach
     * fetchFailedForced as text, the latter after the exceptionHandling dialog.
     */
    fun forceCheckoutStation(context: Context, serverLink: String, accessToken: String, callBack: ForceCheckoutStationCallBack){
        debugFile.appendText("******************* ${Calendar.getInstance().time} forceCheckoutStation *******************\n")
        Log.d("webservice","${Calendar.getInstance().time} forceCheckoutStation: serverLink: $serverLink")
        val stringRequest = object : StringRequest(Request.Method.POST,serverLink,
                Response.Listener { response ->
                    Log.d("webservice", "${Calendar.getInstance().time} checkAllowedToCheckoutStation: fetch Success")
                    debugFile.appendText("******************* ${Calendar.getInstance().time} forceCheckoutStation: fetch Success*******************\n")
                    try {
                        val mCheckOutStatus = Gson().fromJson(response, CheckOutStatus::class.java)
                        if(mCheckOutStatus != null && mCheckOutStatus.success == 1){
                            callBack.fetchSuccessForced(mCheckOutStatus)
                        }
                        else{
                            val error = "No error code found"
                            DebugHelper.writeExceptionError("forceCheckoutStation", response,error)
                            callBack.fetchFailedForced(error)
                        }
                    }
                    catch (e : JsonSyntaxException){
                        DebugHelper.writeExceptionError("forceCheckoutStation", response, e.toString())
                        callBack.fetchFailedForced(e.toString())
                    }
                    catch (e : Exception){
                        DebugHelper.writeExceptionError("forceCheckoutStation", response, e.toString())
                        callBack.fetchFailedForced(e.toString())
                    }

                },
                Response.ErrorListener { volleyError ->
                    Log.d("webservice", "${Calendar.getInstance().time} forceCheckoutStation, error: $volleyError")
                    exceptionHandling(context,volleyError, object : HandelErrorCallBack {
                        override fun handelFinish() {
                            callBack.fetchFailedForced(volleyError.toString())
                        }
                    })
                }){
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer $accessToken"
                return headers
            }
        }
        stringRequest.setRetryPolicy(DefaultRetryPolicy(60000, 0, 1.0f))
        stringRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(stringRequest)
    }

    /**
     * Sends imageData through VolleyMultipartRequest under the key "uploaded_file" and passes the
     * decoded reply on with id. It takes no Context, so no dialog is shown. A failure is only
     * written to the debug file and returned as volleyError.toString() with id. Queued with the
     * "webservice" tag, as sendChecklist is.
     */
    fun uploadImage(serverLink: String, imageData: FileData, id: String = "-1", accessToken: String, callBack: UploadImageCallBack) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} uploadImage *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} uploadImage: serverLink: $serverLink")
        val multipartRequest: VolleyMultipartRequest = object : VolleyMultipartRequest(Method.POST, serverLink,
                Response.Listener { response ->
                    val resultResponse = String(response.data, Charsets.UTF_8)
                    Log.d("webservice", "${Calendar.getInstance().time} uploadImage, resultResponse: $resultResponse")
                    debugFile.appendText("******************* ${Calendar.getInstance().time} uploadImage, resultResponse: $resultResponse *******************\n")
                    callBack.uploadSuccess(resultResponse, id)

                },
                Response.ErrorListener { volleyError ->
                    Log.d("webservice", "${Calendar.getInstance().time} uploadImage, volleyError: $volleyError")
                    writeVolleyErrorToDebugFile(volleyError)
                    callBack.uploadFailed(volleyError.toString(), id)
                }) {

            // Returns an empty map, so no form fields are supplied alongside the file.
            override fun getParams(): Map<String, String> {
                return HashMap<String, String>()
            }

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer $accessToken"
                return headers
            }

            override fun getByteData(): Map<String, FileData> {
                val map = HashMap<String, FileData>()
                map["uploaded_file"] = imageData
                return map
            }
        }
        multipartRequest.setRetryPolicy(DefaultRetryPolicy(60000, 0, 1.0f))
        multipartRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(multipartRequest,"webservice")

    }

    /**
     * Posts with an empty body and passes the raw reply to uploadCompleteSuccess before logging
     * it. Failures reach uploadCompleteFailed only after the exceptionHandling dialog, and not at
     * all when a 401 dialog is confirmed.
     */
    fun setEvaluationIsCompleted(context: Context, serverLink: String, accessToken: String, callBack: UploadingIsCompleted){
        debugFile.appendText("******************* ${Calendar.getInstance().time} setEvaluationIsCompleted *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} setEvaluationIsCompleted: serverLink: $serverLink")
        val stringReq: StringRequest = object : StringRequest(Request.Method.POST, serverLink,
                Response.Listener { response ->
                    callBack.uploadCompleteSuccess(response)
                    Log.d("webservice", "${Calendar.getInstance().time}, setEvaluationIsCompleted Response: $response")
                    debugFile.appendText("******************* ${Calendar.getInstance().time} setEvaluationIsCompleted Response: $response*******************\n")

                },
                Response.ErrorListener { volleyError ->
                    Log.d("webservice", "${Calendar.getInstance().time},setEvaluationIsCompleted Error: $volleyError")
                    exceptionHandling(context,volleyError, object : HandelErrorCallBack {
                        override fun handelFinish() {
                            callBack.uploadCompleteFailed(volleyError)
                        }
                    })
                }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer $accessToken"
                return headers
            }
        }
        stringReq.setRetryPolicy(DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        stringReq.setShouldCache(false)
		App.newInstance.addToRequestQueue(stringReq)
    }

    /**
     * Reports only a Boolean: true for any successful reply whatever its content, false for any
     * error. A failure shows no dialog and is not logged. No retry policy or cache setting is
     * applied, so Volley's defaults govern both, unlike the 60 s policy of the other calls.
     */
    fun isUploadImage(serverLink: String, accessToken: String, callBack: IsUploadImage){
        debugFile.appendText("******************* ${Calendar.getInstance().time} isUploadImage *******************\n")
        val stringReq: StringRequest = object : StringRequest(Request.Method.POST, serverLink,
                Response.Listener { response ->
                    callBack.isUploadImageSuccess(true)
                    Log.d("webservice", "${Calendar.getInstance().time}, isUploadImage Response: $response")
                    debugFile.appendText("******************* ${Calendar.getInstance().time} isUploadImage Response: $response *******************\n")
                },
                Response.ErrorListener {
                    callBack.isUploadImageSuccess(false)
                }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer $accessToken"
                return headers
            }
        }
        App.newInstance.addToRequestQueue(stringReq)
    }

    /**
     * Same shape as fetchLiveStatus: POST with the Bearer header, the raw reply to onSuccess, and
     * every failure through exceptionHandling before onFailed.
     */
    fun fetchCollaborative(context: Context, serverLink: String, accessToken: String, callBack: CollaborativeCallback){
        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchCollaborativeStations *******************\n")
        Log.d("webservice","${Calendar.getInstance().time} fetchCollaborativeStations: serverLink: $serverLink")
        val stringRequest = object : StringRequest(Request.Method.POST,serverLink,
                Response.Listener { response ->
                    Log.d("webservice", "${Calendar.getInstance().time} fetchCollaborativeStations: fetch Success")
                    debugFile.appendText("******************* ${Calendar.getInstance().time} fetchCollaborativeStations fetch Success*******************\n")
                    callBack.onSuccess(response)

                },
                Response.ErrorListener { volleyError ->
                    Log.d("webservice", "${Calendar.getInstance().time} fetchCollaborativeStations, error: $volleyError")
                    exceptionHandling(context,volleyError, object : HandelErrorCallBack {
                        override fun handelFinish() {
                            callBack.onFailed(volleyError)
                        }
                    })
                }){
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer $accessToken"
                return headers
            }
        }
        stringRequest.setRetryPolicy(DefaultRetryPolicy(60000, 0, 1.0f))
        stringRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(stringRequest)
    }

    // Shows the dialog that fits the HTTP status; the callback runs once the dialog is dismissed
    private fun exceptionHandling(context: Context, volleyError: VolleyError, handelErrorCallBack: HandelErrorCallBack) {
        // The error is written to the debug file before any dialog appears, so the record exists
        // even if the user never answers. The same text is handed to handleServerError for its
        // send option. Example: a 500 reply goes to handleServerError, and so does a timeout,
        // whose networkResponse is null.
        val errorDebug = writeVolleyErrorToDebugFile(volleyError)
        val utility = AlertDialogUtility(context)
        if (volleyError.networkResponse != null) {
            // Only 401, 403 and 404 get their own dialogs. Every other status, for example 400 or
            // 503, uses the server-error dialog.
            when (volleyError.networkResponse.statusCode) {
                401 -> handleInvalidToken(utility,handelErrorCallBack)
                403 -> handleAccessDenied(utility,handelErrorCallBack)
                404 -> handleRequestNotFound(utility,handelErrorCallBack)
                else -> handleServerError(utility, errorDebug,handelErrorCallBack)
            }
        } else
            handleServerError(utility, errorDebug,handelErrorCallBack)
    }

    /**
     * Both answers remove the stored token. Confirming opens LoginActivity in a fresh task and
     * skips handelFinish, so the caller's failure method never runs. Declining only runs
     * handelFinish.
     */
    private fun handleInvalidToken(alertDialog: AlertDialogUtility, handelErrorCallBack: HandelErrorCallBack) {
        Log.d("webservice", "${Calendar.getInstance().time}, handleInvalidToken")
        alertDialog.alertConfirmMessage(R.string.noticeLabel, R.string.unAuthorizedMessage, null, null, null, object : AlertDialogUtility.AlertCallBack {
            override fun confirmAlertOnBottomClick(confirm: Boolean) {
                sharedPrefs.removePref(sharedPrefs.keyAuthToken)
                if (confirm) {
                    val intent = Intent(alertDialog.context, LoginActivity::class.java)
                    // NEW_TASK allows the start from a context that is not an Activity. Together
                    // with CLEAR_TASK it empties the existing task, so back navigation cannot
                    // return to the screens that were open before.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    alertDialog.context.startActivity(intent)
                }
                else{
                    handelErrorCallBack.handelFinish()
                }
            }

        })
    }

    /**
     * confirm is ignored, so handelFinish runs whichever answer the dialog reports.
     */
    private fun handleAccessDenied(alertDialog: AlertDialogUtility, handelErrorCallBack: HandelErrorCallBack) {
		Log.d("webservice", "${Calendar.getInstance().time}, handleAccessDenied")
        alertDialog.showMessage(R.string.accessDeniedTitle, R.string.accessDeniedMessage, null, object : AlertDialogUtility.AlertCallBack {
            override fun confirmAlertOnBottomClick(confirm: Boolean) {
                handelErrorCallBack.handelFinish()
            }

        })
    }

    /**
     * Same pattern as handleAccessDenied, for 404, with the notice title and the request-not-found
     * text. handelFinish runs on either answer.
     */
    private fun handleRequestNotFound(alertDialog: AlertDialogUtility, handelErrorCallBack: HandelErrorCallBack) {
		Log.d("webservice", "${Calendar.getInstance().time}, handleRequestNotFound")
        alertDialog.showMessage(R.string.noticeLabel, R.string.requestNotFoundMessage, null, object : AlertDialogUtility.AlertCallBack {
            override fun confirmAlertOnBottomClick(confirm: Boolean) {
                handelErrorCallBack.handelFinish()
            }

        })
    }

    /**
     * volleyError here is the debug text built by writeVolleyErrorToDebugFile, not the VolleyError
     * object. Confirming starts DebugHelper.sendDebugFile with that text before handelFinish.
     * Either answer ends in handelFinish, so the caller's failure method still runs.
     */
    private fun handleServerError(alertDialog: AlertDialogUtility, volleyError: String, handelErrorCallBack: HandelErrorCallBack) {
        Log.d("webservice", "${Calendar.getInstance().time}, handleServerError")

        val message = alertDialog.context.getString(R.string.connectionErrorSendEmailMessage)
        // The message is passed as text, and the resource id -1 stands in for no message resource.
        alertDialog.alertConfirmMessage(R.string.connectionError, -1, message, null, null, object : AlertDialogUtility.AlertCallBack {
            override fun confirmAlertOnBottomClick(confirm: Boolean) {
                if (confirm) DebugHelper.sendDebugFile(alertDialog.context, "connection error", volleyError)
                handelErrorCallBack.handelFinish()
            }
        })
    }

    /**
     * Builds a plain-text summary of the error, adds it with volleyError.toString() to the
     * exception log, and returns the summary. Example: a 500 reply with a null message and the
     * body "oops" gives "error: \nstatusCode: 500\ndata: oops\n". A timeout with a null
     * networkResponse gives only the error line. uploadImage calls it directly to log an error
     * without a dialog.
     */
    fun writeVolleyErrorToDebugFile(volleyError: VolleyError): String {

        var errorDebug ="error: ${volleyError.message ?: ""}\n"
        if (volleyError.networkResponse != null){
            errorDebug += ("statusCode: ${volleyError.networkResponse?.statusCode ?: ""}\n")
            val data = volleyError?.networkResponse?.data
            if (data!= null)
                // The body bytes are decoded with the platform default charset, which is UTF-8 on
                // Android.
                errorDebug += "data: ${String(data)}\n"
        }
        DebugHelper.writeExceptionError("exceptionHandling","",volleyError.toString()+"\n"+errorDebug)
        return errorDebug
    }

    /**
     * fetchAccessToken calls at most one of these per request. fetchSuccess comes on a reply,
     * fetchFailedURLProblem for a link that Patterns.WEB_URL rejects, and fetchFailed after the
     * error dialog, unless a 401 dialog was confirmed.
     */
    interface AccessTokenCallBack {
        fun fetchSuccess(dataString: String)

        fun fetchFailed(volleyError: VolleyError)

        fun fetchFailedURLProblem()
    }

    /**
     * Same contract as AccessTokenCallBack, used by fetchData, except that a failure leaves the
     * stored token unchanged.
     */
    interface DataCallBack {
        fun fetchSuccess(dataString: String)

        fun fetchFailed(volleyError: VolleyError)

        fun fetchFailedURLProblem()
    }

    /**
     * fetchFailed follows a dialog only for 401 or 403 replies; other failures call it directly.
     */
    interface PDFCallBack{
        fun fetchSuccess (dataString: String)

        fun fetchFailed (errorString: VolleyError)

    }

    interface ConfigurationCallBack{
        fun fetchSuccess(dataString: String)

        fun fetchFailed(volleyError: VolleyError)

    }

    /**
     * Failures arrive as text: a Gson exception's toString(), "No error code found", or
     * volleyError.toString().
     */
    interface CheckAllowedToCheckoutStationCallBack{
        fun fetchSuccess(checkOutStatus: CheckOutStatus)

        fun fetchFailed(volleyError: String)

    }

    /**
     * Same text-based failures as CheckAllowedToCheckoutStationCallBack, with success reserved for
     * a parsed success value of 1.
     */
    interface ForceCheckoutStationCallBack{
        fun fetchSuccessForced(checkOutStatus: CheckOutStatus)

        fun fetchFailedForced(volleyError: String)

    }

    /**
     * id is the value passed to sendChecklist, "-1" when none was given, and comes back unchanged
     * in both methods.
     */
    interface SendChecklistCallBack{
        fun fetchSuccess(dataString:String,id: String)

        fun fetchFailed(volleyError: VolleyError,id: String)
    }

    interface FetchLiveStatusCallBack{
        fun fetchStatusSuccess (dataString: String)

        fun fetchStatusFailed (volleyError: VolleyError)

    }

    /**
     * The dialog helpers call this once the user answers. Callers of exceptionHandling put their
     * failure callback here so that it runs after the dialog closes.
     */
    interface HandelErrorCallBack{
        fun handelFinish()
    }

    /**
     * uploadFailed receives volleyError.toString(), not the error object, and no dialog precedes
     * it.
     */
    interface UploadImageCallBack {
        fun uploadSuccess(dataString: String,id: String)

        fun uploadFailed(volleyError: String,id: String)
    }

    /**
     * uploadCompleteFailed runs after the exceptionHandling dialog, or not at all when a 401
     * dialog is confirmed.
     */
    interface UploadingIsCompleted{
        fun uploadCompleteSuccess(dataString: String)

        fun uploadCompleteFailed(volleyError: VolleyError)
    }

    /**
     * haveUploadImage is true for any successful HTTP reply and false for any error. The reply
     * body is not inspected.
     */
    interface IsUploadImage{
        fun isUploadImageSuccess(haveUploadImage: Boolean)

    }

    /**
     * Used by fetchCollaborative. onFailed follows the exceptionHandling dialog and is skipped
     * when a 401 dialog is confirmed.
     */
    interface CollaborativeCallback{
        fun onSuccess(dataString: String)
        fun onFailed(volleyError: VolleyError)

    }
}
