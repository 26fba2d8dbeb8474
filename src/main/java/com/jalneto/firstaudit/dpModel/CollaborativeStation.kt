/*
 * Describes one station from a JSON reply, with nullable auditor details, raw string timestamps
 * and slug maps; integer flags stay private.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CollaborativeStation(
    @SerializedName("id")
    val id: Int,
    @SerializedName("state")
    val state: Int,
    @SerializedName("canRecreate")
    private val _canRecreate: Int = 0,
    @SerializedName("assignmentId")
    val assignmentId: String? = "",
    @SerializedName("auditor")
    val auditor: CoAuditor?,
    @SerializedName("oldAuditor")
    val oldAuditor: String?,
    @SerializedName("finished")
    private val _finished: Int,
    @SerializedName("lastupdate")
    val lastUpdate: String?,
    @SerializedName("finishedDate")
    val finishedDate: String?,
    @SerializedName("slugs")
    val slugs: List<Map<String, String>>
) {
    /**
     * True only when the raw value is exactly 1; the default 0, or any other number, gives false.
     */
    val canRecreate: Boolean
        get() = _canRecreate == 1

}
