/*
 * Receives the chosen list index or date, with -1 and null meaning cleared.
 */
package com.jalneto.firstaudit.questionsSnackbar

import java.util.Date

interface SnackBarCallback {

    fun confirmOnClick(index: Int = -1, endDate: Date? = null)

}
