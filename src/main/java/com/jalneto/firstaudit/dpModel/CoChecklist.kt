/*
 * Describes a checklist as Gson reads it: name, lock flag, terms, revise type, and its revisors
 * and questions, each with a default value.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CoChecklist(
    @SerializedName("name") val name: String = "",
    @SerializedName("locked") val locked: Int? = 0,
    @SerializedName("terms") val terms: String? = "",
    @SerializedName("revisetype") val revisetype: Int = 0,
    @SerializedName("revisors") val revisors: List<CoRevisor> = emptyList(),
    @SerializedName("questions") val questions: List<CoQuestion> = emptyList()
)
