/*
 * Holds an assignment mapped from JSON via Gson, with its checklist, slugs, signatures and contact
 * headers. The raw integer flags for finishing and recreating stay private, and callers read them
 * through Boolean properties.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

/**
 * Each constructor parameter takes its JSON key from SerializedName. createdAt and checklist have
 * no defaults, so every constructor call must supply them.
 */
data class CoAssignment(
    @SerializedName("id")
    val id: String = "",
    @SerializedName("type")
    val type: Int = 0,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("state")
    val state: Int = 0,
    @SerializedName("signature1")
    val signature1: String = "",
    @SerializedName("signature2")
    val signature2: String = "",
    @SerializedName("mangel")
    val mangel: Int = 0,
    @SerializedName("is_signed")
    val isSigned: Int = 0,
    @SerializedName("day_of_service")
    val dayOfService: String? = "",
    @SerializedName("checklist_id")
    val checklistId: Int = 0,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("contact_name")
    val contactName: String = "",
    @SerializedName("contact_header")
    val contactHeader: String = "",
    @SerializedName("email_header")
    val emailHeader: String = "",
    @SerializedName("emailcc_header")
    val emailccHeader: String = "",
    @SerializedName("tourdata_id")
    val tourDataId: Int? = 0,
  @SerializedName("canFinish") private val _canFinish: Int? = 0,
  @SerializedName("canRecreate") private val _canRecreate: Int? = 0,
    @SerializedName("slugs")
    val slugs: List<CoSlug> = listOf(),

    @SerializedName("checklist")
    val checklist: CoChecklist

    ){

    /**
     * True only when the raw value is exactly 1, so 0, null or 2 all give false.
     */
    val canFinish: Boolean
        get() = _canFinish == 1

    /**
     * Follows the same rule as canFinish. For example, a raw value of null gives false.
     */
    val canRecreate: Boolean
        get() = _canRecreate == 1

}
