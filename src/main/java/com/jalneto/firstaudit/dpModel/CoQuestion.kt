/*
 * Holds one question record parsed from JSON by Gson, including its nested dependency and answer
 * lists. Every parameter has a default, so Kotlin emits a no-argument constructor and keys missing
 * from the JSON keep these defaults. Some flags stay public as raw Int values, while others are
 * private and read through the Boolean getters below.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

/**
 * The required, photo, deficiency and field-visibility flags stay raw Int values, so callers must
 * compare them to 1 themselves.
 */
data class CoQuestion(
    @SerializedName("id")
    val id: String = "",

    @SerializedName("auditorName")
    val auditorName: String = "",

    @SerializedName("type")
    val type: String = "",

    @SerializedName("commentary")
    val commentary: String = "",

    @SerializedName("translation")
    val translation: String = "",

    @SerializedName("sortnumber")
    val sortNumber: Int = 0,

    @SerializedName("required")
    val required: Int = 0,

    @SerializedName("photo_required")
    val photoRequired: Int = 0,

    @SerializedName("is_deficiency")
    val isDeficiency: Int = 0,

    @SerializedName("show_comment_field")
    val showCommentField: Int = 0,

    @SerializedName("show_photo_field")
    val showPhotoField: Int = 0,

    @SerializedName("global_signature")
    val globalSignature: String? = "",

    @SerializedName("infobox_url")
    val infoBoxUrl: String? = "",

    @SerializedName("value_min")
    val valueMin: Float? = 0.0f,

    @SerializedName("value_max")
    val valueMax: Float? = 0.0f,

    @SerializedName("is_editable")
    private val _is_editable: Int? = 0,

    @SerializedName("is_visible")
    private val _is_visible: Int? = 0,

    @SerializedName("is_visible_for_dependency")
    private val _is_visible_for_dependency: Int? = 0,

    @SerializedName("dependencies")
    val dependencies: List<CoDependency> = emptyList(),

    @SerializedName("answers")
    val answers: List<CoAnswer> = emptyList(),

    @SerializedName("dropdown_dataset_values")
    private val _dropdown_dataset_values: List<String>? = emptyList()
) {
    // Only exactly 1 counts as true: 0, null or 2 from the JSON all give false.
    val isEditable: Boolean get() = _is_editable == 1
    val isVisible: Boolean get() = _is_visible == 1
    val isVisibleForDependency: Boolean get() = _is_visible_for_dependency == 1
    // An explicit JSON null for the list becomes an empty list, so callers never need a null
    // check.
    val dropdownDataSetValues: List<String> get() = _dropdown_dataset_values ?: emptyList()
}
