/*
 * Receives the result of the camera and storage permission check started by ScanQRCodeAction. When
 * all permissions are granted, it asks the router to open the barcode scanner for the item's
 * question id and answer id. A rationale request is resumed at once, without showing any dialog of
 * its own.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.UtilitiesViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

internal class ScanPermissionsListener(private val item: ViewType<*>, private val presenter: EditChecklistPresenter):
        MultiplePermissionsListener {

    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
        token!!.continuePermissionRequest()
    }

    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
        // Scanning starts only if every permission is granted. Other view types do nothing, and
        // the result returns with BARCODE_READER_REQUEST_CODE.
        if (report!!.areAllPermissionsGranted()) {
            // Both branches pass data().id as the answer id. The when is used as a statement, so
            // unlisted types need no else branch.
            when(item) {
                is TextAnswerViewType -> presenter.router.scanBarcode(item.questionID(),item.data().id, EditChecklistActivity.BARCODE_READER_REQUEST_CODE)
                is UtilitiesViewType -> presenter.router.scanBarcode(item.questionID(),item.data().id, EditChecklistActivity.BARCODE_READER_REQUEST_CODE)
            }

        }
    }
}
