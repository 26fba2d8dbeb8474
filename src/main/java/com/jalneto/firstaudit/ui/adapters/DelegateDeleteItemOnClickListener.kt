/*
 * Callbacks taking either a checkbox-visibility flag or an assignment id string.
 */
package com.jalneto.firstaudit.ui.adapters

interface DelegateDeleteItemOnClickListener {
	fun showCheckBoxView(showCheckBoxes: Boolean)
	fun onClickAssignment(assignmentId: String)
	fun assignmentDeleteItemListener(assignmentId: String)
}
