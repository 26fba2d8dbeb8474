/*
 * Wraps a JSON list of CollaborativeStation entries with success, error and statusCode; stations
 * defaults to an empty list.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CollaborativeStationsMapper(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("error")
    val error: String,
    @SerializedName("statusCode")
    val statusCode: Int,
    @SerializedName("stations")
    val stations: List<CollaborativeStation> = listOf()
)
