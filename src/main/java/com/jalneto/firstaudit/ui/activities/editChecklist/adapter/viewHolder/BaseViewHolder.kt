/*
 * Defines the common parent for the checklist editor's row holders, each of which must bind itself
 * from a ViewType of any payload.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


    abstract fun bind(modelView: ViewType<*>)


}
