/*
 * Chooses which picker the question bar shows and what Finish reports.
 */
package com.jalneto.firstaudit.questionsSnackbar

enum class SnackBarType {
    DATE,
    DATE_TIME,
    TEXT,
    DROPDOWN

}
