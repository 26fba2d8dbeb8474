/*
 * Maps a JSON reply with success, error, statusCode, auditor and assignmentId keys; each field
 * except statusCode has a constructor default of false or empty.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CollaborativeCheckInOutCompletedMapper(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("error")
    val error: String = "",
    @SerializedName("statusCode")
    val statusCode: Int,
    @SerializedName("auditor")
    val auditor: String = "",
    @SerializedName("assignmentId")
    val assignmentId: String = ""
)
