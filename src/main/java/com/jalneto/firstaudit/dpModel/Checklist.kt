/*
 * Models a checklist of questions read through Gson, keeping optional JSON fields private and
 * nullable behind getters that supply fallbacks.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class Checklist(
    val name: String = "",
    val questions: List<Question>,
    @SerializedName("checklistId") private val _checklistId: Int? = -1,
    @SerializedName("locked") private val _locked: Int? = 0,
    @SerializedName("terms") private val _terms: String? = "",
    @SerializedName("revisetype") private val _revisetype: String? = "",
    @SerializedName("revisors") private val _revisors: List<Revisor>? = emptyList()
) {
    /**
     * A JSON null here yields -1, 0, an empty string or an empty list, so callers never receive
     * null.
     */
    val checklistId get() = _checklistId ?: -1
    val locked get() = _locked ?: 0
    val terms get() = _terms ?: ""
    val reviseType get() = _revisetype ?: ""
    val revisors get() = _revisors ?: emptyList()

}
