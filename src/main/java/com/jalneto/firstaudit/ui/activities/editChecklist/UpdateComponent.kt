/*
 * Pairs a starting list index with a mutable, initially empty list of rows to apply there.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

data class UpdateComponent(
    val startIndex: Int,
    val updateComponents: MutableList<ViewType<*>> = mutableListOf(),
)
