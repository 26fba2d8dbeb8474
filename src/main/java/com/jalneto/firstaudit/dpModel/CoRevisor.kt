/*
 * Maps the JSON keys username, firstname and lastname to strings that default to empty.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CoRevisor(
    @SerializedName("username")
    val username: String = "",

    @SerializedName("firstname")
    val firstname: String = "",

    @SerializedName("lastname")
    val lastname: String = ""
)
