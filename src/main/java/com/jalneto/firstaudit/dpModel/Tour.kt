/*
 * Holds one tour as read from JSON, with Gson's @SerializedName mapping keys onto private nullable
 * fields. Public getters read those fields and turn null into an empty string or 0, so callers
 * always get non-null values. showColumns also splits its comma-separated string into a list on
 * each read.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName
import com.jalneto.firstaudit.extensions.toIntOrMinusOne

/**
 * id, period, parentId, data and checklist have no defaults, so every constructor call must pass
 * them.
 */
data class Tour(
    val id: Int,
    val parentId: Int?,
    val data: List<List<Map<String, String>>>,
    val end_notification_date: Map<String, String>? = null,
    val name: String = "",
    val notification_days: String? = "1x1x1x1x1x1x1",
    val notification: Map<String, String>? = null,
    val period: Int,
    val checklist: Checklist?,
    val contact_header: String = "",
    val contact_name: String = "",
    val email_header: String = "",
    val emailcc_header: String = "",
    @SerializedName("showcolumns")
    private val _showColumns: String? = "",
    @SerializedName("checkout_header")
    private val _checkout_header: String? = "",
    @SerializedName("tourdata_id")
    private val _tourdata_id: Int? = 0,
    @SerializedName("type")
    private val _type: Int? = 0,
    @SerializedName("is_favorite")
    private val _isFavorite: Int? = 0,
    @SerializedName("typelist")
    val deficiencyTypeList: List<String>? = emptyList()
) {

    // Null reads as "". Entries that are empty or not integers are replaced with "0"
    val showColumns: MutableList<String>
        get() = (_showColumns ?: "").split(",")
            .map { if (it.isNotEmpty() && it.toIntOrMinusOne() != -1) it else "0" }
            .toMutableList()

    val checkoutHeader: String
        get() = _checkout_header ?: ""

    /**
     * A missing or null tourdata_id reads as 0, the same as an explicit 0.
     */
    val tourDataId: Int
        get() = _tourdata_id ?: 0

    val type: Int
        get() = _type ?: 0

    val isFavorite: Int
        get() = _isFavorite ?: 0



}
