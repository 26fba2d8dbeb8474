/*
 * Data holder pairing an id with a description; equality compares both fields.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

data class RequiredComponent(val id: String, val description: String)
