/*
 * Describes one audit question as Gson reads it from backend JSON, with names mapped by
 * @SerializedName. Each value is held in a private nullable field that has a default in the
 * constructor. Public getters read those fields, because an explicit JSON null can still make them
 * null. Most getters replace null with an empty string, 0, 0f or an empty list. Four getters
 * (description, type, sortNumber, predefinedAnswer) throw instead.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

/**
 * Being a data class, equals and hashCode compare the private backing fields and dependencies, not
 * the getter results.
 */
data class Question(
    //properties from the backend
    @SerializedName("base_question_id") private val _baseQuestionId: Int? = null,
    @SerializedName("description") private val _description: String? = "",
    @SerializedName("description_tr") private val _descriptionTr: String? = "",
    @SerializedName("a1_description") private val _a1Description: String? = "",
    @SerializedName("a2_description") private val _a2Description: String? = "",
    @SerializedName("a3_description") private val _a3Description: String? = "",
    @SerializedName("a4_description") private val _a4Description: String? = "",
    @SerializedName("a5_description") private val _a5Description: String? = "",
    @SerializedName("a6_description") private val _a6Description: String? = "",
    @SerializedName("a7_description") private val _a7Description: String? = "",
    @SerializedName("a8_description") private val _a8Description: String? = "",
    @SerializedName("a9_description") private val _a9Description: String? = "",
    @SerializedName("a10_description") private val _a10Description: String? = "",
    @SerializedName("type") private val _type: String? = "",
    @SerializedName("sortnumber") private val _sortnumber: Int? = 0,
    @SerializedName("predefined_answer") private val _predefinedAnswer: Int? = 0,
    @SerializedName("infobox") private val _infobox: String? = "",
    @SerializedName("infobox_url") private val _infoBoxUrl: String? = "",
    @SerializedName("required") private val _required: Int? = 0,
    @SerializedName("show_commentfield") private val _showCommentField: Int? = 1,
    @SerializedName("show_photofield") private val _showPhotoField: Int? = 1,
    @SerializedName("photo_required") private val _photoRequired: Int? = 0,
    @SerializedName("value_max") private val _valueMax: Float? = 0f,
    @SerializedName("value_min") private val _valueMin: Float? = 0f,
    @SerializedName("is_deficiency") private val _isDeficiency: Int? = -1,
    @SerializedName("dropdown_dataset_values") private val _dropdown_dataset_values: List<String>? = emptyList(),

    val dependencies: List<Dependency>? = emptyList()
) {
    val baseQuestionId: Int?
        get() = _baseQuestionId

    // requireNotNull throws IllegalArgumentException with this message when the field is null, so
    // a JSON null here fails at read time and not during parsing.
    val description: String
        get() = requireNotNull(_description) { "description is required" }

    val descriptionTranslate: String
        get() = _descriptionTr ?: ""

    // Each of the ten answer texts falls back to "" on null, so callers cannot tell an absent
    // answer from an empty one.
    val a1Description: String
        get() =  _a1Description ?: ""

    val a2Description: String
        get() = _a2Description ?:  ""

    val a3Description: String
        get() = _a3Description ?: ""

    val a4Description: String
        get() = _a4Description ?: ""

    val a5Description: String
        get() = _a5Description ?: ""

    val a6Description: String
        get() = _a6Description ?: ""

    val a7Description: String
        get() = _a7Description ?: ""

    val a8Description: String
        get() = _a8Description ?: ""

    val a9Description: String
        get() = _a9Description ?: ""

    val a10Description: String
        get() = _a10Description ?: ""

    // Like description, type, sortNumber and predefinedAnswer throw on null rather than falling
    // back.
    val type: String
        get() = requireNotNull(_type) {"type is required"}

    val sortNumber: Int
        get() = requireNotNull(_sortnumber) { "sortnumber is required" }

    val predefinedAnswer: Int
        get() = requireNotNull(_predefinedAnswer) { "predefinedAnswer is required" }


    val infoBox: String
        get() = _infobox ?: ""

    val infoBoxUrl: String
        get() = _infoBoxUrl ?: ""

    val required: Int
        get() = _required ?: 0

    val photoRequired: Int
        get() = _photoRequired ?: 0

    // The fallback differs from the constructor default: if the constructor default is used the
    // value is 1, but "show_commentfield": null yields 0; showPhotoField behaves the same way.
    val showCommentField: Int
        get() = _showCommentField ?: 0

    val showPhotoField: Int
        get() = _showPhotoField ?: 0

    // The constructor default is -1, while a null maps to 0, so the two cases give different
    // results.
    val deficiency: Int
        get() = _isDeficiency ?: 0

    val valueMax: Float
        get() = _valueMax ?: 0f

    val valueMin: Float
        get() = _valueMin ?: 0f

    // Null becomes an empty list, so callers can iterate without a null check.
    val dropdownDataSetValues: List<String>
        get() = _dropdown_dataset_values ?: emptyList()
}
