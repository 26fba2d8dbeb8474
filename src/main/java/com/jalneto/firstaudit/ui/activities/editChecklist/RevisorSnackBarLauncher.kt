/*
 * Receives the revisor names and the currently selected index from the interactor and shows them
 * as a text choice snack bar in the edit-checklist container. The new snack bar replaces the one
 * held in presenter.questionSnackBar. Its RevisorSnackBarCallback reports the picked index back to
 * the interactor.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.view.View
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.questionsSnackbar.QuestionSnackBar
import com.jalneto.firstaudit.questionsSnackbar.SnackBarType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType

/** Revisor list callback */
class RevisorSnackBarLauncher(


    private val presenter: EditChecklistPresenter,

    private val item: RevisorViewType

) : Function2<ArrayList<String>, Int, Unit> {

    /** launch snack bar */
    override fun invoke(revisorUsers: ArrayList<String>, revisorIndex: Int) {

        /** initial snack bar */

        val snackTitle = presenter.activity.string(R.string.snackTitleRevisorLabel)

        // The names become the choice array and revisorIndex the preselected entry; no start date
        // is given for a text picker.
        presenter.questionSnackBar = QuestionSnackBar
            .make(

                presenter.activity.window.decorView.findViewById<View>(R.id.editChecklistContainer), revisorUsers.toTypedArray(),
                revisorIndex, null,

                SnackBarType.TEXT, snackTitle, presenter.activity, RevisorSnackBarCallback(presenter, item)
            )
        presenter.questionSnackBar?.show()
    }

}
