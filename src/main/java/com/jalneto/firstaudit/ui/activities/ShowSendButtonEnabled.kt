/*
 * Re-enables the send-all button. Both send tasks post it when no assignments are selected, so
 * nothing is sent.
 */
package com.jalneto.firstaudit.ui.activities

import androidx.appcompat.widget.AppCompatButton
import com.jalneto.firstaudit.R

class ShowSendButtonEnabled(private val activity: DashboardActivity) : (DashboardActivity) -> Unit {
    override fun invoke(it: DashboardActivity) {
        activity.findViewById<AppCompatButton>(R.id.buttonSendAllSelectedAssignments).isEnabled = true
    }
}
