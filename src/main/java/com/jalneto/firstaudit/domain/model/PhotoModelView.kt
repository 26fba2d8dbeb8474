/*
 * Pairs an FAImage with a thumbnail Bitmap that may be null and can be replaced.
 */
package com.jalneto.firstaudit.domain.model

import android.graphics.Bitmap
import com.jalneto.firstaudit.dpModel.FAImage

data class PhotoModelView(
    val faImage: FAImage,
    var thumbnail: Bitmap?
)
