/*
 * Opens a date-only picker snack bar for a question's revisor end date once the presenter reports
 * the question editable, and otherwise shows a notice naming the auditor who holds it. The snack
 * bar is kept in presenter.questionSnackBar. Its RevisorDateSnackBarCallback sends the chosen date
 * to the interactor.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import android.view.View
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.questionsSnackbar.QuestionSnackBar
import com.jalneto.firstaudit.questionsSnackbar.SnackBarType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType
import java.util.Date

/** Presenter callback */
class RevisorDateEditableCheck(

    private val item: RevisorViewType,
    private val presenter: EditChecklistPresenter

) : Function2<Boolean, String, Unit> {

    override fun invoke(isEditable: Boolean, auditorName: String) {

        Log.d("questionEditable", "changeRevisorDate, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")
        Log.d("questionEditable", "changeRevisorDate, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")

        // change revisor date
        if (isEditable) {

            // initial snack bar
            val snackTitle = presenter.activity.string(R.string.snackTitleDateLabel)

            // No choice list is passed and the index is 0. The picker starts at the current
            // revisorEndDate, or at the current time when none is set.
            presenter.questionSnackBar = QuestionSnackBar
                .make(

                    presenter.activity.window.decorView.findViewById<View>(R.id.editChecklistContainer), null, 0,
                    item.data().revisorEndDate?: Date(),

                    SnackBarType.DATE, snackTitle, presenter.activity, RevisorDateSnackBarCallback(presenter, item)
                )
            presenter.questionSnackBar?.show()
        } else {

            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }

}
