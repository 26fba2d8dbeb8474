/*
 * Reads an email body and subject from JSON into nullable private fields and exposes each as a
 * non-null String.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class Email(
    @SerializedName("body") private val _body: String? = "",
    @SerializedName("subject") private val _subject: String? = ""
) {

    /**
     * Returns the stored body, or an empty string when the JSON gave null.
     */
    val emailBody: String
        get() {
            return if (_body != null) {
                _body
            } else {
                ""
            }
        }

    /**
     * Applies the same null-to-empty rule to the subject.
     */
    val emailSubject: String
        get() {
            return if (_subject != null) {
                _subject
            } else {
                ""
            }
        }


}
