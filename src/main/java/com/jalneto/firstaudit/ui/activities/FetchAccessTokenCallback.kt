/*
 * Handles the access-token reply during login: it saves the token, re-checks image-upload support
 * only when needed, then asks LoginActivity to fetch the profile with that token; failures go back
 * to LoginActivity.
 */
package com.jalneto.firstaudit.ui.activities

import com.android.volley.VolleyError
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.utility.WebService
import org.json.JSONObject

class FetchAccessTokenCallback(private val serverLink: String, private val loginActivity: LoginActivity) : WebService.AccessTokenCallBack {
    override fun fetchSuccess(dataString: String) {
        if (dataString.isNotEmpty()) {

            debugFile.appendText("******************* fetchAccessToken fetchSuccess *******************\n")
            val jsonObject = JSONObject(dataString)
            // JSONObject.get throws if access_token is missing, and the cast fails if its value is
            // not a string.
            val accessToken = jsonObject.get("access_token") as String
            sharedPrefs.putValue(sharedPrefs.keyAuthToken, accessToken)

            var haveUploadImage = sharedPrefs.getValue(sharedPrefs.keyHaveUploadImage, false) as Boolean
            val backendUrl = sharedPrefs.getValue(sharedPrefs.keyBackendUrl, "") as String

            //check if server url is changed then fetch over again, and no need to save this back end url
            //in sharedPrefs because it will be saved in uploadImageCallback
            val isServerUrlChanged = serverLink != backendUrl

            // Example: a saved true flag and an unchanged serverLink skip the check; a new server
            // link runs it again even when the flag is true.
            if (!haveUploadImage || isServerUrlChanged) {
                WebService.isUploadImage(serverLink + "/web/v2/appconnect/haveuploadimage", accessToken, UploadImageCallback(serverLink))
            }

            // Here we have access code
            loginActivity.fetchData(serverLink + "/web/v2/appconnect/getprofile", accessToken)

        } else {
            // An empty body only hides the loading screen; no error is reported and no profile
            // fetch starts.
            loginActivity.hideLoadingScreen()
        }
    }

    override fun fetchFailed(volleyError: VolleyError) {

        loginActivity.fetchDataFailed(volleyError)
    }

    override fun fetchFailedURLProblem() {
        loginActivity.fetchFailedURL()
    }
}
