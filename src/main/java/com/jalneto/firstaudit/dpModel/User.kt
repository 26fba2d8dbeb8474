/*
 * Holds a user's names and email, and maps file_url through Gson onto a nullable field that the
 * fileUrl getter returns as "" when null.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class User(
    val username: String = "",
    val firstname: String = "",
    val lastname: String = "",
    val email: String = "",
    @SerializedName("file_url")
    private val _fileUrl: String? = ""
) {

    val fileUrl: String
        get() = _fileUrl ?: ""

}
