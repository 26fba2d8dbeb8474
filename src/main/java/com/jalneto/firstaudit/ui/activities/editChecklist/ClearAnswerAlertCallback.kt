/*
 * Bridges a confirmation dialog back to the edit-checklist presenter: when the user confirms, the
 * stored change component goes to questionChange, and any other button does nothing.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.helper.AlertDialogUtility

/** Alert dialog callback */
class ClearAnswerAlertCallback(

    private val presenter: EditChecklistPresenter,
    private val item: ChangeComponent

) : AlertDialogUtility.AlertCallBack {

    override fun confirmAlertOnBottomClick(isOkAction: Boolean) {

        if (isOkAction) {
            presenter.questionChange(item)
        }
    }

}
