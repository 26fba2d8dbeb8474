/*
 * Callback that takes an editable flag and an auditor name and starts a barcode scan for a
 * question. For editable questions, Dexter checks the storage-write and camera permissions
 * together, and ScanPermissionsListener decides whether to open the scanner. Otherwise a notice
 * naming the auditor is shown.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.Manifest
import android.util.Log
import android.widget.Toast
import com.karumi.dexter.Dexter
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

internal class ScanQRCodeAction(val item: ViewType<*>, val presenter: EditChecklistPresenter):
        (Boolean, String) -> Unit {
    override fun invoke(isEditable: Boolean, auditorName: String) {
        Log.d("questionEditable","scanQRCode, questionId: ${item.questionID()}," +
                " isEditable: $isEditable, auditorName: $auditorName")
        if(isEditable) {
            Dexter.withContext(presenter.activity)
                    .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE
                            , Manifest.permission.CAMERA)
                    .withListener(ScanPermissionsListener(item,presenter))
                    .withErrorListener { error -> Toast.makeText(App.instance!!.applicationContext, "Error occurred! $error", Toast.LENGTH_SHORT).show() }
                    .onSameThread().check()
        } else {
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }
}
