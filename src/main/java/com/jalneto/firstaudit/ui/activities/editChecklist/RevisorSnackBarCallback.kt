/*
 * Sends the entry the user picked in the revisor name snack bar to the interactor's changeRevisor
 * as a NAME field change, identified by the selected index.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import com.jalneto.firstaudit.domain.model.RevisorFieldType
import com.jalneto.firstaudit.questionsSnackbar.SnackBarCallback
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType
import java.util.Date

/** Snack bar callback */
class RevisorSnackBarCallback(


    private val presenter: EditChecklistPresenter,

    private val item: RevisorViewType

) : SnackBarCallback {

    override fun confirmOnClick(index: Int, endDate: Date?) {

        Log.d("changeQuestion", "changeRevisor: $index")

        // endDate is passed along as given, and RevisorConfirmUpdate redraws the components the
        // interactor returns.
        presenter.interactor.changeRevisor(

            presenter.isRequiredQuestions,
            presenter.assignmentId,
            item.questionID(),
            index,
            endDate,
            RevisorFieldType.NAME,
            RevisorConfirmUpdate(presenter)
        )
    }

}
