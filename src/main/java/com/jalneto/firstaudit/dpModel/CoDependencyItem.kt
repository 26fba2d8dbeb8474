/*
 * One dependency entry read by Gson, pointing at a target question by its sort number, with
 * accepted answers, a value and a negative flag.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CoDependencyItem(
    @SerializedName("connection") val connection: Int = 0,
    @SerializedName("target_question_sortnumber") val targetQuestionSortnumber: Int = 0,
    @SerializedName("answers") val answers: List<String> =emptyList(),
    @SerializedName("value") val value: String = "",
    @SerializedName("negative") val negative: Int = 0,
    @SerializedName("sortnumber") val sortnumber: Int = 0
)
