/*
 * A linear layout manager that lays out extra space beyond the visible area, so nearby items are
 * built before they scroll in, and that smooth-scrolls a target item to the center of the list.
 * The extra space is the set value when it is positive, else 600.
 */
package com.jalneto.firstaudit.helper

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * Extending [LinearLayoutManager] to provide precaching (prefetching) functionality.
 *
 * This also provides a custom extra layout space variable to set the amount to prefetch
 */
class PreCachingLayoutManager : LinearLayoutManager {

    private var context: Context?

    private val defaultExtraLayoutSpace = 600

    /**
     * -1 means unset, and any value of zero or below makes getExtraLayoutSpace fall back to the
     * default.
     */
    private var extraLayoutSpace = -1

    constructor(context: Context?) : super(context) {
        this.context = context
    }

    constructor(context: Context, extraLayoutSpace: Int) : super(context) {
        this.context = context
        this.extraLayoutSpace = extraLayoutSpace
    }

    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout) {
        this.context = context
    }

    fun setExtraLayoutSpace(extraLayoutSpace: Int) {
        this.extraLayoutSpace = extraLayoutSpace
    }

    override fun getExtraLayoutSpace(state: RecyclerView.State): Int {
        return if (extraLayoutSpace > 0) {
            extraLayoutSpace
        } else defaultExtraLayoutSpace
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        val smoothScroller = CenterSmoothScroller(recyclerView.context)
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }

    private class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {

        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
            // Returns the shift that moves the view's center onto the box's center; e.g. box
            // 0..1000 and view 100..300 give 500 - 200 = 300.
            return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
        }
    }
}
