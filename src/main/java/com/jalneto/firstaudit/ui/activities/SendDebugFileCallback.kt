/*
 * Answers the confirmation dialog about invalid JSON data: only when the user confirms does it
 * send the debug file with the stored error text.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.DebugHelper

class SendDebugFileCallback(private val loginActivity: LoginActivity, private val error: String) : AlertDialogUtility.AlertCallBack {
    override fun confirmAlertOnBottomClick(confirm: Boolean) {
        if (confirm) DebugHelper.sendDebugFile(loginActivity, "error not valid Json Data", error)
    }
}
