/*
 * Binds a row that either picks a deficiency type or assigns a revisor with an end date, chosen by
 * the data's isDeficiencyType flag. In deficiency mode the name field shows the type and the date
 * field is hidden. In revisor mode both fields show the revisor's values, and taps on each are
 * routed to their own listener call. Hints turn HintRed for a required revisor and otherwise fall
 * back to colours captured once when the holder is created.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import android.widget.TextView
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.color
import com.jalneto.firstaudit.extensions.convertToString
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.textColor
import org.jetbrains.anko.backgroundColor

class RevisorViewHolder(
    itemView: View,
    private val editCheckListOnItemClickListener: EditChecklistAdapter.EditCheckListOnItemClickListener,
) :
    BaseViewHolder(itemView) {
    // The layout's hint colours, read before any bind turns them red.
    private val nameHintColor = itemView.findViewById<TextView>(R.id.textViewRevisorName).hintTextColors.defaultColor
    private val endDateHintColor = itemView.findViewById<TextView>(R.id.textViewRevisorEndDatum).hintTextColors.defaultColor

    override fun bind(modelView: ViewType<*>) {
        // The cast throws ClassCastException unless the adapter passes a RevisorViewType.
        val viewType = modelView as RevisorViewType
        val data = viewType.data()

        itemView.findViewById<TextView>(R.id.textViewRevisorName).apply {
            if (data.isDeficiencyType) {
                text = data.deficiencyType
                setOnClickListener {
                    //Let the listener change the deficiency type
                    editCheckListOnItemClickListener.deficiencyType(viewType)
                }
                hint = context.string(R.string.deficiency_Type_placeholder)
                // Setting the stored colour again clears a HintRed hint left on this recycled view
                // by an earlier revisor bind.
                hintTextColor = nameHintColor
            } else {
                text = data.fullName
                setOnClickListener {
                    //Let the listener change the Revisor Name
                    editCheckListOnItemClickListener.changeRevisor(viewType)
                }
                hint = context.string(R.string.RevisorNameQuestionPlaceholder)
                // A required revisor gets a HintRed hint; otherwise the layout's hint colour is
                // used.
                hintTextColor =
                    if (data.isRevisorRequired) context.color(R.color.HintRed) else nameHintColor
            }
            textColor = configurationModules.colors.c8
            backgroundColor = configurationModules.colors.c9
        }

        itemView.findViewById<TextView>(R.id.textViewRevisorEndDatum).apply {
            if (data.isDeficiencyType) {
                // Only visibility changes here; text and a click handler from an earlier revisor
                // bind stay on the hidden view.
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                // A null end date gives empty text, so the hint shows instead; a set date is shown
                // as two-digit day, two-digit month and four-digit year, separated by dots.
                text = data.revisorEndDate?.convertToString(format = "dd.MM.yyyy") ?: ""
                setOnClickListener {
                    //Let the listener change the Revisor end date
                    editCheckListOnItemClickListener.changeRevisorDate(viewType)
                }
                // No hint text is set for the date, so it uses the layout's hint; only its colour
                // depends on isRevisorRequired.
                hintTextColor =
                    if (data.isRevisorRequired) context.color(R.color.HintRed) else endDateHintColor
                textColor = configurationModules.colors.c8
                backgroundColor = configurationModules.colors.c9
            }

        }
    }
}
