/*
 * Collapses a row to nothing: binding hides the view and gives it zero-by-zero layout params so it
 * takes no space in the list.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

class EmptyViewHolder(itemView: View) : BaseViewHolder(itemView) {
    override fun bind(modelView: ViewType<*>) {
        itemView.visibility = View.GONE
        itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
    }
}
