/*
 * Holds the parsed reply to a collaborative assignment request: a success flag, error text, status
 * code, auditor and a nullable CoAssignment.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CollaborativeAssignmentMapper(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("error")
    val error: String = "",
    @SerializedName("statusCode")
    val statusCode: Int,
    @SerializedName("auditor")
    val auditor: String,
    @SerializedName("assignment")
    val assignment: CoAssignment?
)
