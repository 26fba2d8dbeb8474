/*
 * Opens a text-type QuestionSnackBar for an editable text-answer question, or shows a notice
 * naming the auditor when the question is not editable. The interactor first supplies the title,
 * the answer list and the preselected index. The snack bar is then built over the
 * editChecklistContainer view and stored on the presenter. A confirmed pick goes to
 * presenter.questionChange.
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

/**
 * Acts as a function of (isEditable, auditorName), so it can be passed wherever that callback type
 * is expected; it holds a single item and the presenter.
 */
internal class BasicDropdownEditCheck(private val item: TextAnswerViewType,
                                      private val presenter: EditChecklistPresenter): (Boolean, String) -> Unit {
    override fun invoke(isEditable: Boolean, auditorName: String) {
        Log.d("questionEditable", "editBasicDropdownQuestion, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")
        if (isEditable) {
            // The snack bar can only be built inside this callback, once the title, answers and
            // preselected index are available.
            presenter.interactor.getSnackBarQuestion(item = item) { title, answers, preSelected ->
                presenter.questionSnackBar = QuestionSnackBar.make(
                    view = presenter.activity.window.decorView.findViewById(R.id.editChecklistContainer),
                    contentList = answers.toTypedArray(),
                    defaultValueIndex = preSelected,
                    title = title,
                    type = SnackBarType.TEXT,
                    context = presenter.activity,
                    callback = object: SnackBarCallback {
                        override fun confirmOnClick(selectedItemIndex: Int, endDate: Date?) {
                            Log.d("snackBar", "select index: $selectedItemIndex, endDate: $endDate")
                            // The picked index goes in as the number field, with an empty second
                            // field and "1" as the answer string; for example, picking the third
                            // entry sends index 2.
                            presenter.questionChange(
                                item = ChangeComponent(
                                    item.questionID(),
                                    "",
                                    selectedItemIndex,
                                    "1"
                                )
                            )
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
