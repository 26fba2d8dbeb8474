/*
 * Wraps a Tour with an index, a lock flag and an optional Bitmap.
 */
package com.jalneto.firstaudit.domain.model

import android.graphics.Bitmap
import com.jalneto.firstaudit.dpModel.Tour

data class DataSetModelView(
        val index: Int,
        val tour: Tour,
        val isLocked: Boolean,
        val bitmap: Bitmap? = null
)
