/*
 * Dialog callback that resumes a paused Dexter permission request whichever button was pressed,
 * because confirm is ignored.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import com.karumi.dexter.PermissionToken
import com.jalneto.firstaudit.helper.AlertDialogUtility

internal class PermissionRationaleCallback(val token: PermissionToken) :  AlertDialogUtility.AlertCallBack {

    override fun confirmAlertOnBottomClick(confirm: Boolean) {
        token.continuePermissionRequest()
    }

}
