/*
 * Gson-mapped image with an id, a URL and an integer editable flag.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CoImage(
    @SerializedName("id")val id: String = "",
    @SerializedName("imageUrl")val imageUrl: String = "",
    @SerializedName("is_editable")private val _is_editable: Int? = 0
){
    /**
     * True only when the raw flag is exactly 1; null or any other number gives false.
     */
    val isEditable: Boolean
        get() = _is_editable != null && _is_editable == 1
}
