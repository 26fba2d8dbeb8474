/*
 * Binds one answer option with a check image. The option's name is shown in configured colours,
 * and the image shows a checked or cleared state taken from the answer value. A tap hides the
 * keyboard and sends a ChangeComponent with the question id, the answer id and change "1" to the
 * listener's questionChange.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVAnswer
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.hideKeyboard
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor

class SingleMultipleAnswerViewHolder(
    itemView: View,
    private val editCheckListOnItemClickListener: EditChecklistAdapter.EditCheckListOnItemClickListener,
) :
    BaseViewHolder(itemView) {

    /**
     * Both state colours are read from the configuration once, when the holder is created, not on
     * each bind.
     */
    private var clearColor: Int = configurationModules.colors.pdfC8
    private var jaPressedColor: Int = configurationModules.colors.pdfC6

    override fun bind(modelView: ViewType<*>) {
        val data = modelView.data() as MVAnswer

        itemView.findViewById<TextView>(R.id.editTxtAntwort).apply {
            text = data.name
            backgroundColor = configurationModules.colors.c22
            textColor = configurationModules.colors.c23
        }


        itemView.findViewById<ImageView>(R.id.checkBoxAntwort).apply {
            // Only "1", compared ignoring case, counts as checked; any other string shows the
            // cleared image on the clear colour.
            if (data.answer.equals("1", true)) {
                backgroundColor = jaPressedColor
                imageResource = R.drawable.bt_check_ok
            } else {
                backgroundColor = clearColor
                imageResource = R.drawable.bt_clear
            }

            setOnClickListener {
                it.context.hideKeyboard(it)
                // The tap always sends change "1" whatever the current state, so the listener
                // decides what that does to the stored answer.
                editCheckListOnItemClickListener.questionChange(
                    ChangeComponent(modelView.questionID(), data.id, change = "1")
                )
            }
        }
    }
}
