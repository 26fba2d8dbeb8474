/*
 * Keeps one process-wide mutable list of SelectedAssignment that every caller reads and edits
 * directly.
 */
package com.jalneto.firstaudit.helper

/**
 * Managing selected assignments
 */
object SelectedAssignmentsManager {

    private val _selectedAssignments = mutableListOf<SelectedAssignment>()

    val selectedAssignments: MutableList<SelectedAssignment>
        get() = _selectedAssignments

}
