/*
 * Alert callback that, whatever button the user picks, scrolls the checklist to the first required
 * question if the interactor reports one.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import com.jalneto.firstaudit.helper.AlertDialogUtility

class FinalizeChecklistCallback internal constructor(private val presenter: EditChecklistPresenter): AlertDialogUtility.AlertCallBack {
    override fun confirmAlertOnBottomClick(confirm: Boolean) {
        val indexOfFirstRequired = presenter.interactor.indexOfFirstRequiredQuestion
        // An index of -1 means there is no required question to show; a null view also skips the
        // scroll.
        if (indexOfFirstRequired != -1) presenter.view?.scrollAdapterTo(indexOfFirstRequired)
    }
}
