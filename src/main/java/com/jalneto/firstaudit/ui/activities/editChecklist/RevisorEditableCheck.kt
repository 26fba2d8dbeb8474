/*
 * Checks the presenter's editability verdict before a revisor name change. If the question is
 * editable, the interactor loads the revisor choices for the assignment and item and hands them to
 * RevisorSnackBarLauncher, which shows the picker. Otherwise a notice names the auditor who holds
 * the question.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType

/** Presenter callback */
class RevisorEditableCheck(

    private val item: RevisorViewType,
    private val presenter: EditChecklistPresenter

) : Function2<Boolean, String, Unit> {

    override fun invoke(isEditable: Boolean, auditorName: String) {

        Log.d("questionEditable", "changeRevisor, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")

        // change revisor
        if (isEditable) {

            presenter.interactor.getSnackBarRevisor(presenter.assignmentId, item, RevisorSnackBarLauncher(presenter, item))
        } else {

            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }

}
