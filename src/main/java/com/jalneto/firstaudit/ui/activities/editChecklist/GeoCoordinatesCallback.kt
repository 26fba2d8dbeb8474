/*
 * Alert callback that opens the system location settings from the presenter's activity on confirm;
 * declining does nothing.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.content.Intent
import android.provider.Settings
import com.jalneto.firstaudit.helper.AlertDialogUtility

class GeoCoordinatesCallback internal constructor(private val presenter: EditChecklistPresenter): AlertDialogUtility.AlertCallBack {
    override fun confirmAlertOnBottomClick(confirm: Boolean) {
        if (confirm) {
            // This action opens the device settings page where location sources are turned on.
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            presenter.activity.startActivity(intent)
        }
    }
}
