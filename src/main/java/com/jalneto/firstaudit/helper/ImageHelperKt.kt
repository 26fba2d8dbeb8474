@file:JvmName("ImageHelperKt")

package com.jalneto.firstaudit.helper

import android.graphics.Bitmap
import kotlin.math.roundToInt

/**
 * Proportionally scale (to fit) based on its width and height
 * @param maxWidthAndHeight The max width and height (can be either width or height)
 */
fun Bitmap.scale(maxWidthAndHeight: Int): Bitmap {
    val newWidth: Int
    val newHeight: Int
    // A square image takes this branch. For example, 4000x3000 with a max of 1000 gives 1000x750.
    if (this.width >= this.height) { // width bigger than height
        newWidth = maxWidthAndHeight // fixing image width based on the defined max width
        newHeight = (maxWidthAndHeight / (this.width.toFloat() / this.height)).roundToInt()
    } else { // height bigger than width
        newHeight = maxWidthAndHeight // fixing image height based on the defined max height
        // For example, 3000x4000 with a max of 1000 gives 750x1000.
        newWidth = (maxWidthAndHeight / (this.height.toFloat() / this.width)).roundToInt()
    }
    return Bitmap.createScaledBitmap(this, newWidth, newHeight, false)
}
