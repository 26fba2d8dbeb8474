/*
 * ItemTouchHelper callback for the dashboard's assignment list. Selection, drawing and clearing
 * are all handed to the default UI util, but only for AssignmentListAdapter.ViewHolder rows and
 * only on their viewForeground. The rest of each row stays put while the foreground slides over
 * it. Other holder types get no swipe drawing here. Drags are answered as accepted without
 * reordering anything. A finished swipe is passed on to the listener with the holder's absolute
 * adapter position.
 */
package com.jalneto.firstaudit.utility

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.ui.adapters.AssignmentListAdapter

/**
 * Swipe handling for the dashboard's assignment rows. Only the row's foreground view moves, so
 * the background view below it shows while swiping. The swipe itself is handed to the listener.
 */
class RecycleViewDashboardActivityHelper(dragDirs: Int, swipeDirs: Int, private val listener: RecyclerItemTouchHelperListener) :
    ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    /**
     * Returning true accepts every drag, but nothing here moves an item in the adapter, so a drag
     * changes no data.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return true
    }

    /**
     * The super call is left out, so the default util's selection handling reaches only the
     * foreground view and never the whole row.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (viewHolder is AssignmentListAdapter.ViewHolder) {
            getDefaultUIUtil().onSelected(viewHolder.viewForeground)
        }
    }

    override fun onChildDrawOver(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder?, dX: Float, dY: Float,
                                 actionState: Int, isCurrentlyActive: Boolean) {
        if (viewHolder is AssignmentListAdapter.ViewHolder) {
            getDefaultUIUtil().onDrawOver(c, recyclerView, viewHolder.viewForeground, dX, dY, actionState, isCurrentlyActive)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is AssignmentListAdapter.ViewHolder) {
            getDefaultUIUtil().clearView(viewHolder.viewForeground)
        }
    }

    /**
     * Passing viewForeground instead of itemView is what leaves the background view in place, so
     * it shows through as dX grows.
     */
    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
                             actionState: Int, isCurrentlyActive: Boolean) {
        if (viewHolder is AssignmentListAdapter.ViewHolder) {
            getDefaultUIUtil().onDraw(c, recyclerView, viewHolder.viewForeground, dX, dY, actionState, isCurrentlyActive)
        }
    }

    /**
     * The position is read from the holder when the swipe completes. It is
     * RecyclerView.NO_POSITION (-1) if the holder no longer has an adapter position.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        listener.onSwiped(viewHolder, direction, viewHolder.absoluteAdapterPosition)
    }

    /**
     * The callback a screen implements to act on a swipe, such as asking whether to delete the row
     * at position.
     */
    interface RecyclerItemTouchHelperListener {
        fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int)
    }
}
