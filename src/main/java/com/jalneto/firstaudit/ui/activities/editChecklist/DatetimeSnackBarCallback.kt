/*
 * Turns the user's choice in the date-time snack bar into a ChangeComponent for the question's
 * answer and passes it to presenter.questionChange.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.extensions.convertDateToString
import com.jalneto.firstaudit.questionsSnackbar.SnackBarCallback
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import java.util.Date

/** Snack bar callback */
class DatetimeSnackBarCallback(

    private val presenter: EditChecklistPresenter,

    private val item: TextAnswerViewType

) : SnackBarCallback {

    override fun confirmOnClick(index: Int, endDate: Date?) {

        Log.d("snackBar", "select index: $index, endDate: $endDate")

        // A null date clears the answer to an empty string. Otherwise the date is stored as
        // dd.MM.yyyy HH:mm, matching how DatetimeEditableCheck parses it back. The index is
        // ignored.
        if (endDate == null) {

            presenter.questionChange(ChangeComponent(item.questionID(), item.data().id, 0, "", null))
        } else {

            presenter.questionChange(ChangeComponent(item.questionID(), item.data().id, 0, endDate.convertDateToString("dd.MM.yyyy HH:mm"), null))
        }
    }
}
