/*
 * Requests runtime permissions through Dexter and reports the result to a
 * DelegatePermissionsGranted. The class implements that interface by delegation, so
 * permissionsGranted calls made here are forwarded to the object passed in. permissionsPickImage
 * asks for storage write and camera access together, while isPermissionGranted checks one
 * permission. Both continue the request when Dexter would show a rationale, so the system prompt
 * appears without extra UI.
 */
package com.jalneto.firstaudit.utility

import android.Manifest
import android.app.Activity
import android.widget.Toast
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.karumi.dexter.listener.single.PermissionListener
import com.jalneto.firstaudit.App

class PermissionsHelper(
    granted: DelegatePermissionsGranted
) : DelegatePermissionsGranted by granted{
    fun permissionsPickImage(activity: Activity) {
        // onSameThread makes Dexter deliver the listener callbacks on the calling thread. Errors
        // are shown as a toast through the application context.
        Dexter.withContext(activity)
            .withPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            ).withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    /* check if all permissions are granted.*/
                    if (report!!.areAllPermissionsGranted()) {
                        permissionsGranted(true)
                    }
                }

                override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>?,
                                                                token: PermissionToken?
                ) {
                    // Without continuing or cancelling, Dexter keeps the request pending and no
                    // result callback arrives.
                    token!!.continuePermissionRequest()
                }
            })
            .withErrorListener { error ->
                Toast.makeText(App.instance!!.applicationContext, "Error occurred! $error", Toast.LENGTH_SHORT).show()
            }
            .onSameThread()
            .check()
    }

    fun isPermissionGranted(activity: Activity, permission: String) {
        Dexter.withContext(activity)
            .withPermission(permission)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                   permissionsGranted(false)
                }

                // Denial is not reported to the delegate.
                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                }

                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
                    token.continuePermissionRequest()
                }
            }).check()
    }
}
