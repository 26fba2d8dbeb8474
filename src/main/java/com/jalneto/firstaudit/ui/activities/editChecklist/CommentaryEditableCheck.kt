/*
 * Receives the editability verdict for a question's commentary. If the question is editable, the
 * interactor applies the comment change using the presenter's isRequiredQuestions flag and hands
 * the changed components to CommentaryUpdateHandler, which redraws them. Otherwise a notice names
 * the auditor who holds the question.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent

class CommentaryEditableCheck(
    private val item: ChangeComponent,
    private val presenter: EditChecklistPresenter
) : Function2<Boolean, String, Unit> {

    override fun invoke(isEditable: Boolean, auditorName: String) {

        Log.d("questionEditable", "commentaryChange, questionId: ${item.questionId}, isEditable: $isEditable, auditorName: $auditorName")

        if (isEditable) {

            presenter.interactor.commentaryChange(item, presenter.isRequiredQuestions, CommentaryUpdateHandler(presenter))
        } else {

            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }

}
