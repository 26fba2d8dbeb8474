/*
 * Expands an AlertDialog to fill the screen and gives it the same status bar treatment as the rest
 * of the app.
 */
package com.jalneto.firstaudit.extensions

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

fun AlertDialog.showFullScreen() {
    val window = this.window

    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    // The window is marked not focusable before show and made focusable again after show.
    window?.setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    )
    this.show()

    window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
}
