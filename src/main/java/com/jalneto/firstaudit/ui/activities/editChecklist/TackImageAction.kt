/*
 * Callback that takes an editable flag and an auditor name and opens the photo list for a
 * question. Editable questions go to the router with the presenter's assignment id. Others get a
 * notice naming the auditor, and nothing is launched.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

internal class TackImageAction(val item: ViewType<*>, val presenter: EditChecklistPresenter) :
        (Boolean, String) -> Unit {
    override fun invoke(isEditable: Boolean, auditorName: String) {
        // Logs under the questionEditable tag shared by the other actions in this package.
        Log.d("questionEditable", "tackImageOnClick, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")
        if(isEditable) {
            // Opens the photo list for this question with no permission check. The result returns
            // with TACK_IMAGE_REQUEST_CODE.
            presenter.router.tackImage(item, presenter.assignmentId, EditChecklistActivity.TACK_IMAGE_REQUEST_CODE)
        } else {
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }

}
