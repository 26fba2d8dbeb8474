/*
 * Callback that takes an editable flag and an auditor name and applies a question change. When the
 * globalSignatures module is enabled, the interactor is first asked through
 * questionHaveSameGlobalSignatures, and QuestionSignatureCallback decides the outcome. Otherwise
 * the change is applied at once with no bitmap. Non-editable questions only get a notice.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.configurationModules

internal class QuestionChangeAction(val item: ChangeComponent, val presenter: EditChecklistPresenter):
        (Boolean, String) -> Unit{
    override fun invoke(isEditable: Boolean, auditorName: String) {
        Log.d("questionEditable", "questionChange, questionId: ${item.questionId}, isEditable: $isEditable, auditorName: $auditorName")
        if(isEditable) {
            if(configurationModules.enabledModules.globalSignatures){
                presenter.interactor.questionHaveSameGlobalSignatures(item, QuestionSignatureCallback(presenter, item))
            } else {
                presenter.changeQuestion(item,null)
            }
        } else {
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }
}
