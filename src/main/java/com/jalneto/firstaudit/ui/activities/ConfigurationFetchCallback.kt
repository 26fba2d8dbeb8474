/*
 * Relays the outcome of a configuration fetch to LoginActivity: a successful response string goes
 * to fetchConfigurationSuccess, a Volley error to fetchConfigurationFailed.
 */
package com.jalneto.firstaudit.ui.activities

import com.android.volley.VolleyError
import com.jalneto.firstaudit.utility.WebService

class ConfigurationFetchCallback(private val loginActivity: LoginActivity) : WebService.ConfigurationCallBack {

    override fun fetchSuccess(dataString: String) {

        loginActivity.fetchConfigurationSuccess(dataString)
    }

    override fun fetchFailed(volleyError: VolleyError) {
        loginActivity.fetchConfigurationFailed(volleyError)
    }
}
