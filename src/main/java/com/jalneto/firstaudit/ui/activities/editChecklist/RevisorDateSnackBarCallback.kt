/*
 * Sends the date picked in the revisor date snack bar to the interactor's changeRevisor as a DATE
 * field change, for the presenter's assignment and the item's question.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import com.jalneto.firstaudit.domain.model.RevisorFieldType
import com.jalneto.firstaudit.questionsSnackbar.SnackBarCallback
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType
import java.util.Date

/** Snack bar callback */
class RevisorDateSnackBarCallback(


    private val presenter: EditChecklistPresenter,

    private val item: RevisorViewType

) : SnackBarCallback {

    override fun confirmOnClick(index: Int, endDate: Date?) {

        Log.d("changeQuestion", "changeRevisorDate endDate: $endDate")

        // The index is passed through unchanged and the date may be null; RevisorDateConfirmUpdate
        // redraws the components that come back.
        presenter.interactor.changeRevisor(

            presenter.isRequiredQuestions,
            presenter.assignmentId,
            item.questionID(),
            index,
            endDate,
            RevisorFieldType.DATE,
            RevisorDateConfirmUpdate(presenter)
        )
    }

}
