/*
 * Answer record made Parcelable through @Parcelize; only type can change after construction.
 */
package com.jalneto.firstaudit.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MVAnswer(
        val id: String,
        val answer: String,
        val name: String,
        var type: String
) : Parcelable
