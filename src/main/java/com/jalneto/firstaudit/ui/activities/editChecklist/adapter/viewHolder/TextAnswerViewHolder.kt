/*
 * Binds one text-answer row of the checklist editor from the answer held by a TextAnswerViewType.
 * It sets the row's indent and colours, then shows the stored answer, or a hint placeholder when a
 * qrcode or geocoordinates answer is still empty. Taps on the text go to an
 * EditCheckListOnItemClickListener callback picked by the answer's type. For the qrcode and
 * geocoordinates types it also shows an action button that clears a filled answer or starts a scan
 * or location fetch for an empty one. Both click handlers hold the answer read during this bind,
 * so the row must be bound again after the answer changes.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

import org.jetbrains.anko.backgroundColor

class TextAnswerViewHolder(itemView: View, private val editCheckListOnItemClickListener: EditChecklistAdapter.EditCheckListOnItemClickListener) : BaseViewHolder(itemView) {

    override fun bind(modelView: ViewType<*>) {
        val answer = (modelView as TextAnswerViewType).data()
        itemView.apply {
            // Layout params are rebuilt on every bind so that a recycled view gets this item's
            // indent. For example, a modelView.margin of 32 gives 32 px of start margin and one
            // checklistItemMargin of top margin.
            layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = modelView.margin
                topMargin = context.resources.getDimensionPixelSize(R.dimen.checklistItemMargin)
            }
            backgroundColor = configurationModules.colors.c22
        }
        val answerTextView = itemView.findViewById<TextView>(R.id.answerTextView).apply {
            // An empty answer of any other type falls to the else branch and shows empty text in
            // the normal answer colour, not a hint.
            if (answer.answer.isEmpty() && answer.type == "qrcode") {
                text = context.string(R.string.QRQuestionPlaceholder)
                setTextColor(hintTextColors)
            } else if (answer.answer.isEmpty() && answer.type == "geocoordinates") {
                text = context.string(R.string.geo_coordinates_placeholder)
                setTextColor(hintTextColors)
            } else {
                text = answer.answer
                setTextColor(configurationModules.colors.c23)
            }
        }

        // Types without their own editor open the expanded text editor. Answers named "Unique-ID"
        // fall into that branch and ignore the tap, which leaves them read-only here.
        answerTextView.setOnClickListener {
            when (answer.type) {
                "dropdown" -> editCheckListOnItemClickListener.editDropdownQuestion(modelView)
                "basicdropdown" -> editCheckListOnItemClickListener.editBasicDropdownQuestion(modelView)
                "qrcode" -> editCheckListOnItemClickListener.scanQRCode(modelView)
                "geocoordinates" -> editCheckListOnItemClickListener.getGeoCoordinates(modelView)
                "datetime" -> editCheckListOnItemClickListener.datetimeAnswer(modelView)
                else -> {
                    if (answer.name != "Unique-ID")
                        editCheckListOnItemClickListener.expandEditText(modelView)
                }
            }
        }

        val expandButton = itemView.findViewById<AppCompatImageView>(R.id.expandButton)
        // The icon and the label both come from whether the answer is empty: a filled answer shows
        // the clear icon and clear label, and an empty one shows the GPS or QR icon with its
        // matching label.
        if (answer.type == "qrcode" || answer.type == "geocoordinates") {
            expandButton.visibility = View.VISIBLE
            expandButton.setImageResource(
                    when (answer.answer != "") {
                        true -> R.drawable.ic_clear
                        false -> when (answer.type) {
                            "geocoordinates" -> R.drawable.ic_gps_locatoin
                            else -> R.drawable.ic_qr_code
                        }
                    }
            )
            itemView.findViewById<TextView>(R.id.expandButtonLabel).setText(
                    when (answer.answer != "") {
                        true -> R.string.snackBarClearLabel
                        false -> if (answer.type == "geocoordinates") R.string.label_gps else R.string.label_scan
                    }
            )
            // This handler is set only for qrcode and geocoordinates, so one of the three branches
            // always matches. A filled answer is cleared by its question ID and answer id, and an
            // empty one starts the same action as tapping the text.
            expandButton.setOnClickListener {
                when {
                    answer.answer != "" -> editCheckListOnItemClickListener.clearAnswer(
                            ChangeComponent(
                                    modelView.questionID(),
                                    answer.id
                            )
                    )
                    answer.answer.isEmpty() && answer.type == "qrcode" -> editCheckListOnItemClickListener.scanQRCode(modelView)
                    answer.answer.isEmpty() && answer.type == "geocoordinates" -> editCheckListOnItemClickListener.getGeoCoordinates(modelView)
                }
            }
        } else {
            expandButton.visibility = View.GONE
        }
        // The surrounding layout copies the button's visibility, so a hidden button leaves no
        // empty space behind.
        itemView.findViewById<View>(R.id.expandButtonLayout).visibility = expandButton.visibility
    }
}
