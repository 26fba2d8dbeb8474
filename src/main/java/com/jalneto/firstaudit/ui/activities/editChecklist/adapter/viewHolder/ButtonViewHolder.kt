/*
 * Binds a button row that ignores its model: each bind paints the button with two configured
 * colours and sends every tap to the listener's addNeuQuestion.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import android.widget.Button
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class ButtonViewHolder(
    itemView: View,
    private val editCheckListOnItemClickListener: EditChecklistAdapter.EditCheckListOnItemClickListener,
) :
    BaseViewHolder(itemView) {

    override fun bind(modelView: ViewType<*>) {
        itemView.findViewById<Button>(R.id.buttonBegehungsFragen).apply {
            backgroundColor = configurationModules.colors.c2
            textColor = configurationModules.colors.c3
            // Each bind replaces the click handler, so a recycled holder never calls a handler
            // left from an earlier bind.
            setOnClickListener {
                editCheckListOnItemClickListener.addNeuQuestion()
            }
        }
    }
}
