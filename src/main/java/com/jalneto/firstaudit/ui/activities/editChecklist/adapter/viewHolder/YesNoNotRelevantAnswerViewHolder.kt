/*
 * Binds one checklist question row that has two or three answer buttons to its stored answer, and
 * forwards taps to the adapter's listener. bind reads the MVAnswer from the row's view type and
 * picks which button to highlight from the answer string. setAnswer then repaints all the buttons
 * in one call. Taps never change the row directly: they send a ChangeComponent carrying the
 * question id, the answer id, a 0 and the tapped value, so the highlight moves only when bind runs
 * again. The third, not relevant button is shown only for answers of type "yes_no_not".
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVAnswer
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.getConfigurationModules
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.YesNoNotRelevantAnswerViewType

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource

/**
 * The listener is kept for the holder's lifetime, and every click handler set in bind reports
 * through it.
 */
class YesNoNotRelevantAnswerViewHolder(itemView: View, private val editCheckListOnItemClickListener: EditChecklistAdapter.EditCheckListOnItemClickListener) :
        BaseViewHolder(itemView) {

    override fun bind(modelView: ViewType<*>) {
        // The cast throws ClassCastException if the adapter hands this holder any other view type.
        val answer = (modelView as YesNoNotRelevantAnswerViewType).data()
        // "1" = yes, "0" = no, "2" = not relevant; empty means unanswered
        if (answer.answer.isEmpty()) {
            // With only the defaults, all three buttons get the pdfC8 background and their
            // unselected icons.
            setAnswer(answer)
        } else {
            // Each branch overrides the defaults of just one button. For example, "0" gives the no
            // button pdfC7, while yes and not relevant keep pdfC8 and their plain icons.
            if (answer.answer.equals("1", true)) {
                setAnswer(
                        answer,
                        jaBackgroundColor = getConfigurationModules().colors.pdfC6,
                )
            } else if (answer.answer.equals("0", true)) {
                setAnswer(
                        answer,
                        noBackgroundColor = getConfigurationModules().colors.pdfC7
                )
            } else if (answer.answer.equals("2", true)) {
                setAnswer(
                        answer,
                        notRelevantBackgroundColor = getConfigurationModules().colors.pdfC7,
                        notRelevantImageResource = R.drawable.ic_not_relevant_selected
                )
            }
        }
        // Listeners are set again on every bind, replacing those left from an earlier question
        // when the holder is recycled.
        itemView.findViewById<ImageView>(R.id.jaCheckBox).setOnClickListener {
            editCheckListOnItemClickListener.questionChange(
                    ChangeComponent(
                            modelView.questionID(),
                            answer.id,
                            0,
                            "1"
                    )
            )
        }

        itemView.findViewById<ImageView>(R.id.noCheckBox).setOnClickListener {
            editCheckListOnItemClickListener.questionChange(
                    ChangeComponent(
                            modelView.questionID(),
                            answer.id,
                            0,
                            "0"
                    )
            )
        }

        // The icon and its surrounding layout are switched together, so that with GONE the whole
        // option takes no space in the row.
        if (answer.type == "yes_no_not") {
            itemView.findViewById<ImageView>(R.id.notRelevantCheckBox).apply { visibility = View.VISIBLE }
            itemView.findViewById<View>(R.id.notRelevantCheckBoxLayout).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.notRelevantCheckBox).setOnClickListener {
                editCheckListOnItemClickListener.questionChange(
                        ChangeComponent(
                                modelView.questionID(),
                                answer.id,
                                0,
                                "2"
                        )
                )
            }
        } else {
            itemView.findViewById<ImageView>(R.id.notRelevantCheckBox).apply { visibility = View.GONE }
            itemView.findViewById<View>(R.id.notRelevantCheckBoxLayout).visibility = View.GONE
        }
    }

    /**
     * Repaints all three buttons on each call, so any button the caller does not name falls back
     * to the unselected look. The default colours are read from getConfigurationModules() at call
     * time.
     */
    private fun setAnswer(
            mvAnswer: MVAnswer,
            jaBackgroundColor: Int = getConfigurationModules().colors.pdfC8,
            jaImageResource: Int = R.drawable.bt_yes_ok,
            noBackgroundColor: Int = getConfigurationModules().colors.pdfC8,
            noImageResource: Int = R.drawable.bt_no_ok,
            notRelevantBackgroundColor: Int = getConfigurationModules().colors.pdfC8,
            notRelevantImageResource: Int = R.drawable.ic_not_relevant
    ) {
        // "ok_nok" questions always show the OK / NOK icons instead of yes / no
        itemView.findViewById<ImageView>(R.id.jaCheckBox).apply {
            backgroundColor = jaBackgroundColor
            // For "ok_nok" questions the override wins over jaImageResource, so any image the
            // caller passes is ignored.
            imageResource =
                    if (mvAnswer.type == "ok_nok") R.drawable.bt_ok else jaImageResource
        }
        itemView.findViewById<ImageView>(R.id.noCheckBox).apply {
            backgroundColor = noBackgroundColor
            imageResource = if (mvAnswer.type == "ok_nok") R.drawable.bt_nok else noImageResource
        }
        // The words under the icons follow the same "ok_nok" switch.
        itemView.findViewById<TextView>(R.id.jaCheckBoxLabel)
                .setText(if (mvAnswer.type == "ok_nok") R.string.label_ok else R.string.alertYesButtonLabel)
        itemView.findViewById<TextView>(R.id.noCheckBoxLabel)
                .setText(if (mvAnswer.type == "ok_nok") R.string.label_nok else R.string.alertNoButtonLabel)
        // The not relevant button has no "ok_nok" variant and always shows the icon it is given.
        itemView.findViewById<ImageView>(R.id.notRelevantCheckBox).apply {
            backgroundColor = notRelevantBackgroundColor
            imageResource = notRelevantImageResource
        }
    }
}
