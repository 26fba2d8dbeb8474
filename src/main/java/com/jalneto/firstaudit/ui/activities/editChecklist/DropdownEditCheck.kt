/*
 * Opens a dropdown-style snack bar for editing a text-answer question when it is editable, and
 * otherwise shows a notice naming the auditor. The answer data come from
 * interactor.getSnackBarQuestion. A confirmed pick is turned into answer text and sent to
 * presenter.questionChange together with the item's data id.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.questionsSnackbar.QuestionSnackBar
import com.jalneto.firstaudit.questionsSnackbar.SnackBarCallback
import com.jalneto.firstaudit.questionsSnackbar.SnackBarType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import java.util.Date

internal class DropdownEditCheck(private val item: TextAnswerViewType,
                                 private val presenter: EditChecklistPresenter): (Boolean, String) -> Unit {
    override fun invoke(isEditable: Boolean, auditorName: String) {
        Log.d("questionEditable", "editDropdownQuestion, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")
        if (isEditable) {
            presenter.interactor.getSnackBarQuestion(item = item) { title, answers, preSelected ->
                presenter.questionSnackBar = QuestionSnackBar.make(
                    view = presenter.activity.window.decorView.findViewById(R.id.editChecklistContainer),
                    contentList = answers.toTypedArray(),
                    defaultValueIndex = preSelected,
                    title = title,
                    type = SnackBarType.DROPDOWN,
                    context = presenter.activity,
                    callback = object: SnackBarCallback {
                        override fun confirmOnClick(selectedItemIndex: Int, endDate: Date?) {
                            Log.d("snackBar", "select index: $selectedItemIndex, endDate: $endDate")
                            // An index of 0 or less gives an empty answer, so the first list entry
                            // acts as no selection. An index past the end also gives "". For
                            // example, with three answers, index 2 sends answers[2], while index 0
                            // or 5 sends "".
                            val answerValue = if (selectedItemIndex > 0) {
                                answers.getOrNull(selectedItemIndex) ?: ""
                            } else ""
                            // Unlike the basic dropdown variant, the number field is fixed at 0
                            // and the chosen text goes in the last field.
                            presenter.questionChange(item = ChangeComponent(item.questionID(), item.data().id, 0, answerValue))
                        }
                    }
                )

                presenter.questionSnackBar?.show()
            }
        } else {
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }
}
