/*
 * Holds one answer record mapped from JSON keys via Gson, with its reviser name, end date and
 * attached images.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

/**
 * Among the text fields, only answer is nullable, so readers must handle null there.
 */
data class CoAnswer(
    @SerializedName("id")
    val id: String = "",
    @SerializedName("description")
    val description: String = "",
    @SerializedName("answer")
    val answer: String? = "",
    @SerializedName("revisor_username")
    val revisorUsername: String = "",
    @SerializedName("revisor_end_date")
    val revisorEndDate: String = "",
    @SerializedName("images")
    val images: List<CoImage> = listOf()
)
