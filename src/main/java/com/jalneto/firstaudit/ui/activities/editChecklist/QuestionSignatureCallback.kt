/*
 * Receives the outcome of the global-signature check for a question change. A confirm applies the
 * change with the given bitmap. Otherwise a clear-confirmation dialog is shown, and it applies the
 * same change only if the user agrees.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.graphics.Bitmap
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.helper.AlertDialogUtility

internal class QuestionSignatureCallback(val presenter: EditChecklistPresenter,
                             val item: ChangeComponent): (Bitmap?, Boolean) -> Unit {
    override fun invoke(bitmap: Bitmap?, confirm: Boolean) {
        if(confirm) {
            presenter.changeQuestion(item,bitmap)
        } else {
            val utility = AlertDialogUtility(presenter.activity)
            if(utility.dialog?.isShowing == true) utility.dialog?.dismiss()
            utility.alertConfirmMessage(R.string.Dashboard_alertTitle_notice, R.string.checklist_alertBody_clear,
                    alertCallBack = ChangeQuestionConfirmCallback(presenter,item,bitmap))
        }
    }
}
