/*
 * Dialog callback that applies a pending question change, with its optional signature bitmap,
 * through the presenter only when the user confirms; declining does nothing.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.graphics.Bitmap
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.helper.AlertDialogUtility

internal class ChangeQuestionConfirmCallback(val presenter: EditChecklistPresenter, val item: ChangeComponent,
                                             val bitmap: Bitmap?) : AlertDialogUtility.AlertCallBack {
    override fun confirmAlertOnBottomClick(confirm: Boolean) {
        if(confirm) presenter.changeQuestion(item, bitmap)
    }
}
