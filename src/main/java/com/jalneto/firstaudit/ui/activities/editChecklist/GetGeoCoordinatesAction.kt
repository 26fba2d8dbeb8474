/*
 * Callback that takes an editable flag and an auditor name and fills a text answer with geo
 * coordinates. For an editable question it first checks that the GPS provider is enabled. If it is
 * not, a confirm dialog handled by GeoCoordinatesCallback is shown and the flow stops there. With
 * GPS on, Dexter checks the fine-location permission and GeoPermissionListener carries the flow
 * on. A non-editable question only gets a notice naming the auditor.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.util.Log
import android.widget.Toast
import com.karumi.dexter.Dexter
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType

internal class GetGeoCoordinatesAction(val item: TextAnswerViewType,val presenter: EditChecklistPresenter):
        (Boolean, String) -> Unit{
    override fun invoke(isEditable: Boolean, auditorName: String) {
        Log.d("questionEditable", "getGeoCoordinates, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")
        if(isEditable){
            val manager = presenter.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                AlertDialogUtility(presenter.activity).alertConfirmMessage(
                        R.string.noticeLabel, R.string.alert_permission_needed, alertCallBack = GeoCoordinatesCallback(presenter))
            } else {
                // onSameThread delivers the listener callbacks on the thread that called check.
                // Errors raised by Dexter itself appear as a long toast on the activity.
                Dexter.withContext(presenter.activity)
                        .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        .withListener(GeoPermissionListener(presenter, item))
                        .withErrorListener { error -> Toast.makeText(presenter.activity, "Error occurred! $error",
                                Toast.LENGTH_LONG).show() }
                        .onSameThread()
                        .check()
            }
        } else {
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message="die Frage ist nicht editable, edited von $auditorName")
        }
    }
}
