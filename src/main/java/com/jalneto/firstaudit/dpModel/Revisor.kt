/*
 * Holds a reviewer's first, last and user name read by Gson, and the getters turn null values into
 * empty strings.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class Revisor(
    @SerializedName("firstname") private val _firstname: String? = "",
    @SerializedName("lastname") private val _lastname: String? = "",
    @SerializedName("username") private val _username: String? = "",
) {
    val firstName: String
        get() = _firstname ?: ""

    val lastName: String
        get() = _lastname ?: ""

    val userName: String
        get() = _username ?: ""
}
