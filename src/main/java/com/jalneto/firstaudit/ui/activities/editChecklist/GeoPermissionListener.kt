/*
 * Handles the result of the single fine-location permission check started by
 * GetGeoCoordinatesAction. A grant hands the text-answer item to the presenter to create a
 * location request, and a denial shows the permission alert through the presenter. When a
 * rationale is due, the same title and text appear in a dialog whose callback resumes the paused
 * request.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType

internal class GeoPermissionListener(val presenter: EditChecklistPresenter, val item: TextAnswerViewType) : PermissionListener {
    override fun onPermissionGranted(response: PermissionGrantedResponse) {
        presenter.createLocationRequest(item)
    }

    override fun onPermissionDenied(response: PermissionDeniedResponse) {
        presenter.alert(R.string.alert_permission_title,R.string.alert_permission_text)
    }

    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
        AlertDialogUtility(presenter.activity).showMessage(R.string.alert_permission_title,R.string.alert_permission_text,
                alertCallBack = PermissionRationaleCallback(token))
    }
}
