/*
 * Holds compile-time flags, preference key strings and backend endpoint paths shared across the
 * app. Five of the key strings are identical to keys in SharedPreferencesManager: user name,
 * password, login JSON, app configuration and auth token. A value written under either name
 * therefore lands in the same preference entry.
 */
package com.jalneto.firstaudit.utility

object Constants {
    const val DEBUG_MODE = true
    const val SEND_MULTIPLE_ASSIGNMENT = false
    const val USER_LOGIN_DATA = "KEYJsonString"
    const val USER_NAME = "KeyUserName"
    const val USER_PASSWORD = "KeyUserPassword"
    const val BACKEND_URI = "URL"
    const val APP_CONFIGURATION = "keyAppConfiguration"
    /**
     * Every endpoint below is this base plus a suffix. For example, LOGIN_URI becomes
     * "/web/v2/appconnect/login". None of them includes a host, so a backend address has to be
     * prepended before a request is sent.
     */
    private const val BASE_URI: String = "/web/v2/appconnect"
    const val LOGIN_URI: String = BASE_URI + "/login"
    const val GET_CONFIGURATION_URI: String = BASE_URI + "/configuration/"
    const val COLLABORATIVE_FINISH_ASSIGNMENT_URI: String = BASE_URI + "/setIsFinish/"
    const val COLLABORATIVE_FETCH_ASSIGNMENT_ID_URI: String= BASE_URI + "/checkOutAssignmentFor/"
    const val COLLABORATIVE_FETCH_ASSIGNMENT_URI: String= BASE_URI + "/checkOutFor/"
    const val COLLABORATIVE_FETCH_STATION_URI: String= BASE_URI + "/getStations/"
    const val LIVE_STATUS_URI: String = BASE_URI + "/stations/"
    const val PARSE_URI_UPLOAD_IMAGE: String = BASE_URI + "/parseToAuditor"
    const val PARSE_URI: String = BASE_URI + "/parse"
    const val DATA_FROM_PREVIOUS_CHECKLIST_URI: String = BASE_URI + "/customvalues"
    const val CHECKOUT_STATUS_URI: String = BASE_URI + "/checkout/"
    const val UPLOAD_IMAGE_URI: String = BASE_URI + "/imagetoquestion"
    const val GET_IS_UPLOAD_IMAGE: String = BASE_URI + "/haveuploadimage"
    const val UPLOAD_COMPLETED: String = BASE_URI + "/uploadCompleted"
    const val GET_PROFILE_URI: String = BASE_URI + "/getprofile"

    const val ACCESS_TOKEN : String = "keyAuthToken"

    const val COLLABORATIVE_CHECK_IN_ASSIGNMENT_URI: String = BASE_URI + "/checkInAssignment/"
    const val COLLABORATIVE_CHECK_IN_ASSIGNMENT_COMPLETED_URI: String = BASE_URI + "/checkInAssignmentCompleted/"
    const val COLLABORATIVE_CHECK_OUT_ASSIGNMENT_COMPLETED_URI: String = BASE_URI + "/checkOutCompleted/"

    /**
     * This is a plain val rather than const, because const only allows primitives and strings.
     */
    val APP_ACTIVITY_ALIAS: List<String> = listOf("Firstaudit", "Origo", "Mcr")
    const val ADMIN_PASSWORD: String = "ADMIN_PASSWORD_PLACEHOLDER"
}
