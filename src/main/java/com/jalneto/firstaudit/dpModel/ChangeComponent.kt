/*
 * Describes a change to one component of a question, defaulting componentIndex to -1.
 */
package com.jalneto.firstaudit.dpModel

data class ChangeComponent(
    val questionId: String,
    val componentId: String,
    val componentIndex: Int = -1,
    val change : String = "",
    var globalSignature: String? = ""
)
