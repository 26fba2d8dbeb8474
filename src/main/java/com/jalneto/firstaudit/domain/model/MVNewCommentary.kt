/*
 * Parcelable commentary keyed by a fixed id, with text that stays mutable.
 */
package com.jalneto.firstaudit.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MVNewCommentary(
        val id: String,
        var commentary: String
) : Parcelable
