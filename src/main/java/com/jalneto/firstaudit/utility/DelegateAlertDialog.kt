/*
 * Callback through which a dialog reports the pressed button, the confirmation and the entered
 * text.
 */
package com.jalneto.firstaudit.utility

interface DelegateAlertDialog {
    fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String)
}
