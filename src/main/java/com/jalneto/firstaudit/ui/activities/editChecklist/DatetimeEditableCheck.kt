/*
 * Opens a date-and-time picker snack bar for a text-answer question once the presenter reports it
 * editable, and otherwise shows a notice naming the auditor who blocks it. The snack bar is stored
 * in presenter.questionSnackBar, so the presenter keeps a handle on it. Its
 * DatetimeSnackBarCallback turns the picked value back into a ChangeComponent.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import android.view.View
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.extensions.convertStringToDate
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.questionsSnackbar.QuestionSnackBar
import com.jalneto.firstaudit.questionsSnackbar.SnackBarType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import java.util.Date

/** Presenter callback */
class DatetimeEditableCheck(

    private val item: TextAnswerViewType,
    private val presenter: EditChecklistPresenter

) : Function2<Boolean, String, Unit> {

    override fun invoke(isEditable: Boolean, auditorName: String) {

        Log.d("questionEditable", "editDropdownQuestion, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")

        if (isEditable) {

            val snackTitle = presenter.activity.string(R.string.snackTitleDateLabel)

            // The picker starts at the stored answer parsed as dd.MM.yyyy HH:mm, which is the same
            // pattern DatetimeSnackBarCallback writes. When parsing yields null, the picker starts
            // at the current time instead.
            presenter.questionSnackBar = QuestionSnackBar.make(

                presenter.activity.window.decorView.findViewById<View>(R.id.editChecklistContainer), null, 0, item.data().answer.convertStringToDate("dd.MM.yyyy HH:mm")
                    ?: Date(),

                SnackBarType.DATE_TIME, snackTitle, presenter.activity, DatetimeSnackBarCallback(presenter, item)
            )
            presenter.questionSnackBar?.show()
        } else {

            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }

}
