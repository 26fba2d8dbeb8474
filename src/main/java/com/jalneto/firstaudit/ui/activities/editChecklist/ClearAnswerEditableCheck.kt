/*
 * Runs after the presenter has checked whether a question may be edited, and receives that verdict
 * and the name of the auditor who holds the question. If the question is editable, it opens a
 * confirmation dialog, and that dialog's ClearAnswerAlertCallback later applies the stored
 * ChangeComponent through questionChange. Otherwise it shows a notice that names that auditor.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.AlertDialogUtility

/** Presenter callback */
class ClearAnswerEditableCheck(

    private val item: ChangeComponent,
    private val presenter: EditChecklistPresenter

) : Function2<Boolean, String, Unit> {

    override fun invoke(isEditable: Boolean, auditorName: String) {

        Log.d("questionEditable", "clearAnswer, questionId: ${item.questionId}, isEditable: $isEditable, auditorName: $auditorName")

        // clean answer
        if (isEditable) {

            // reset content
            AlertDialogUtility(presenter.activity).apply {

                // close a dialog that is still showing
                if (dialog?.isShowing == true) {
                    dialog?.dismiss()
                }

                // Nothing is cleared here; the change reaches the presenter only if the user
                // confirms in this dialog.
                alertConfirmMessage(title = R.string.Dashboard_alertTitle_notice,
                    messageText = presenter.activity.string(R.string.deleteAnswerAlertMessage),

                    alertCallBack = ClearAnswerAlertCallback(presenter, item))
            }
        } else {

            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }

}
