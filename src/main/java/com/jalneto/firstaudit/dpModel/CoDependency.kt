/*
 * Groups dependency items under one connection code, as Gson maps them from JSON.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CoDependency(
    @SerializedName("connection") val connection: Int,
    @SerializedName("items") val items: List<CoDependencyItem> = emptyList()
)
