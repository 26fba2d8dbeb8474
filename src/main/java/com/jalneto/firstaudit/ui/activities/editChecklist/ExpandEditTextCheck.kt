/*
 * Opens the expanded text editor for a question through the presenter's router, passing the
 * current assignment id, when the question is editable. Otherwise it shows a notice naming the
 * auditor who edited it.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

/**
 * Accepts a ViewType of any data type, so it is not tied to one kind of question row.
 */
internal class ExpandEditTextCheck(private val item: ViewType<*>,
                                   private val presenter: EditChecklistPresenter): (Boolean, String) -> Unit {
    override fun invoke(isEditable: Boolean, auditorName: String) {
        Log.d("questionEditable", "expandEditText, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")
        if (isEditable) {
            // The expanded text screen reports back under EXPAND_TEXT_REQUEST_CODE. A result handler
            // has to match that value.
            presenter.router.expandTextView(item = item, assignmentId = presenter.assignmentId, requestCode = EditChecklistActivity.EXPAND_TEXT_REQUEST_CODE)
        } else {
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }
}
