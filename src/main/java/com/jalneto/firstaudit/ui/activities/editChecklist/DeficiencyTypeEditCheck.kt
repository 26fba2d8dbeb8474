/*
 * Lets the user pick a deficiency type for a revisor question. When the question is editable, the
 * interactor supplies the answer list and the preselected index for this item and assignment. The
 * snack bar's title comes from a fixed string resource rather than from the interactor. On
 * confirm, the interactor saves the choice, and its result goes to presenter.updateView in the
 * first argument, with the other two left null. When the question is not editable, a notice names
 * the auditor who edited it.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.RevisorFieldType
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.questionsSnackbar.QuestionSnackBar
import com.jalneto.firstaudit.questionsSnackbar.SnackBarCallback
import com.jalneto.firstaudit.questionsSnackbar.SnackBarType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType
import java.util.Date

/**
 * Serves as a (Boolean, String) -> Unit callback bound to a single RevisorViewType item and the
 * presenter.
 */
internal class DeficiencyTypeEditCheck(private val item: RevisorViewType,
                                       private val presenter: EditChecklistPresenter): (Boolean, String) -> Unit {
    override fun invoke(isEditable: Boolean, auditorName: String) {
        Log.d("questionEditable", "editDropdownQuestion, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")
        if (isEditable) {
            // The title argument is discarded because the title is read from resources below.
            presenter.interactor.getSnackBarDeficiencyType(item, assignmentId = presenter.assignmentId) { _, answers, preSelected ->
                presenter.questionSnackBar = QuestionSnackBar.make(
                    view = presenter.activity.window.decorView.findViewById(R.id.editChecklistContainer),
                    contentList = answers.toTypedArray(),
                    defaultValueIndex = preSelected,
                    title = presenter.activity.string(R.string.deficiency_list_placeholder),
                    type = SnackBarType.TEXT,
                    context = presenter.activity,
                    callback = object: SnackBarCallback {
                        override fun confirmOnClick(selectedItemIndex: Int, endDate: Date?) {
                            Log.d("snackBar", "select index: $selectedItemIndex, endDate: $endDate")
                            // Deficiency answers are saved through changeRevisor, not
                            // questionChange. The picked index goes in as index, and the end date
                            // is passed through as given.
                            presenter.interactor.changeRevisor(
                                isRequiredQuestions = presenter.isRequiredQuestions,
                                assignmentId = presenter.assignmentId,
                                questionId = item.questionID(),
                                index = selectedItemIndex,
                                revisorDate = endDate,
                                revisorFieldType = RevisorFieldType.DEFICIENCY
                            ) {
                                // The value that changeRevisor hands back fills only the first
                                // slot of updateView; DeleteQuestionCallback fills only the third.
                                presenter.updateView(it, null, null)
                            }
                        }
                    }
                )

                presenter.questionSnackBar?.show()
            }
        } else {
            // Shown instead of the picker, so a question that is not editable is never changed
            // here.
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }
}
