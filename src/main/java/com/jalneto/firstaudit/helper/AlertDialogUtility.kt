/*
 * Builds and shows modal alert dialogs with a title, a message taken from a string resource or
 * from plain text, and the configured logo when one exists. Button presses are reported through
 * AlertCallBack. Each call stores the newly created dialog in `dialog`, replacing the previous
 * reference, and shows it with showFullScreen.
 */
package com.jalneto.firstaudit.helper

import android.app.AlertDialog
import android.content.Context
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.getConfigurationModules
import com.jalneto.firstaudit.extensions.showFullScreen
import com.jalneto.firstaudit.extensions.string

class AlertDialogUtility(context: Context) : AlertDialog(context) {
    //The dialog that is currently shown.
    var dialog: android.app.AlertDialog? = null

    /**
     * Shows a single OK button that reports true. The callback may be null, in which case pressing
     * OK only closes the dialog.
     */
    fun showMessage(title: Int, messageResource: Int = -1, messageText: String? =
            "",  alertCallBack: AlertCallBack? = null) {
        //Create the the dialog.
        val builder = android.app.AlertDialog.Builder(context)

        // Back presses and outside touches do not close the dialog, so the user can only leave it
        // through its buttons.
        builder.setCancelable(false)

        builder.setTitle(title)

        // -1 means no resource id. For example, showMessage(R.string.x, messageText = "Saved")
        // shows "Saved" because messageResource keeps its default of -1. If both are given, the
        // resource wins.
        if (messageResource != -1)
            builder.setMessage(messageResource)
        else
            builder.setMessage(messageText)

        getConfigurationModules().drawableLogo?.let { builder.setIcon(it) }

        builder.setPositiveButton("OK") { _, _ -> alertCallBack?.confirmAlertOnBottomClick(true) }

        dialog = builder.create()
        dialog?.showFullScreen()
    }

    /**
     * Asks a yes/no question with two buttons: the positive button reports true and the negative
     * button reports false. Passing null for a label falls back to the default resource label.
     */
    fun alertConfirmMessage(title: Int, messageResource: Int = -1, messageText:
    String? = "", positiveButtonText: String? =
            context.string(R.string.alertYesButtonLabel), negativeButtonText: String? =
            context.string(R.string.alertNoButtonLabel), alertCallBack: AlertCallBack) {
        //Create the the dialog.
        val builder = android.app.AlertDialog.Builder(context)

        builder.setCancelable(false)

        builder.setTitle(title)

        if (messageResource != -1)
            builder.setMessage(messageResource)
        else
            builder.setMessage(messageText)

        getConfigurationModules().drawableLogo?.let { builder.setIcon(it) }

        builder.setPositiveButton(positiveButtonText ?: context.string(R.string.alertYesButtonLabel)) { _, _ -> alertCallBack.confirmAlertOnBottomClick(true) }

        builder.setNegativeButton(negativeButtonText ?: context.string(R.string.alertNoButtonLabel)) { _, _ -> alertCallBack.confirmAlertOnBottomClick(false) }

        dialog = builder.create()
        dialog?.showFullScreen()
    }
    /**
     * Receives true from positive or OK buttons and false from the negative button.
     */
    interface AlertCallBack {
        fun confirmAlertOnBottomClick(confirm: Boolean)
    }
}
