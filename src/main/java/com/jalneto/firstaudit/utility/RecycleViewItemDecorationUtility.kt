package com.jalneto.firstaudit.utility

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Adds verticalSpace px below and horizontalSpace px to the right of every row.
 */
class RecycleViewItemDecorationUtility(private val verticalSpace: Int, private val horizontalSpace: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = verticalSpace
        outRect.right = horizontalSpace
    }
}
