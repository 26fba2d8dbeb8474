/*
 * Shows a question's description row and styles it by the data's type: a header, a sub-header or
 * an ordinary question each get their own text and background colours, and a required ordinary
 * question gets red text. bind casts the model to QuestionDescriptionViewType and reads its data
 * once, then changeIcon sets the collapse button's visibility, image and label from that data.
 * Header rows send taps on the collapse button to collapseHeader. When multi-language is enabled,
 * a long press anywhere on the row opens showTranslation.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.color
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.QuestionDescriptionViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import org.jetbrains.anko.textColor

class QuestionDescriptionViewHolder(
    itemView: View,
    private val editCheckListOnItemClickListener: EditChecklistAdapter.EditCheckListOnItemClickListener,
) : BaseViewHolder(itemView) {

    override fun bind(modelView: ViewType<*>) {
        // The cast throws ClassCastException for any other ViewType, so the adapter must pair this
        // holder only with QuestionDescriptionViewType.
        val viewType = modelView as QuestionDescriptionViewType
        val data = viewType.data()

        itemView.findViewById<TextView>(R.id.questionDescriptionTextView).text = data.description


        // The type is compared ignoring case, so "Header" and "HEADER" both match here and in the
        // styling below.
        if (data.type.equals("header", true)){
            itemView.findViewById<ImageView>(R.id.collapseButton).setOnClickListener {
                editCheckListOnItemClickListener.collapseHeader(viewType)
            }
        }

        itemView.findViewById<TextView>(R.id.questionDescriptionTextView).apply {

            if (data.type.equals("header", true)) {

                textColor = configurationModules.colors.c12
                setBackgroundColor(configurationModules.colors.c5)

            }else if(data.type.equals("sub_header", true)){
                textColor = configurationModules.colors.c21
                setBackgroundColor(configurationModules.colors.c20)
            }else{
                // Only ordinary questions look at isRequired; header and sub-header rows keep
                // their fixed colours whatever that flag holds.
                textColor = if (data.isRequired) {
                    //Set Color to Red to Show that the Question is required when shown in the App
                    context.color(R.color.Red)
                } else {
                    configurationModules.colors.c8
                }
                setBackgroundColor(configurationModules.colors.c7)
            }
        }

        //If element is MVQuestion of Header the icon needs to be set after the state of the question
        if (data.type.equals("header", true) && data.isIconVisible){
            // For a header with a visible icon, isVisible becomes the state: true gives the unhide
            // image with the collapse label, and false gives the hide image with the expand label.
            // Every other row passes only isIconVisible, so isHeader is false, no image is set,
            // and the label reads collapse.
            changeIcon(data.isIconVisible, true, data.isVisible)
        }else changeIcon(viewType.data().isIconVisible)


        if (configurationModules.enabledModules.multiLanguage){
            //If module is activated: Let User open Translation Dialog by long-pressing the item; else nothing happens
            itemView.setOnLongClickListener {
                editCheckListOnItemClickListener.showTranslation(viewType)
                // Returning true consumes the long press, so no ordinary click is fired after it.
                return@setOnLongClickListener true
            }
        }
    }



    /**
     * isVisible alone decides whether the button and its layout are shown. isHeader and state
     * choose the image and background only for headers. The label text is set on every call and
     * reads expand only when isHeader is true and state is false.
     */
    private fun changeIcon(isVisible: Boolean, isHeader: Boolean = false, state: Boolean = true) {
        itemView.findViewById<ImageView>(R.id.collapseButton).apply {
            if (isVisible) {
                visibility = View.VISIBLE
                setColorFilter(configurationModules.colors.c12)
                if (isHeader && state) {
                    setImageResource(R.drawable.ic_unhide_question)
                    setBackgroundColor(configurationModules.colors.c5)
                } else if(isHeader && !state) {
                    setImageResource(R.drawable.ic_hide_question)
                    setBackgroundColor(configurationModules.colors.c5)
                }
            } else {
                visibility = View.GONE
            }
        }
        // The word goes with the icon: a header whose questions are hidden opens them again.
        itemView.findViewById<View>(R.id.collapseButtonLayout).visibility = if (isVisible) View.VISIBLE else View.GONE
        itemView.findViewById<TextView>(R.id.collapseButtonLabel)
                .setText(if (isHeader && !state) R.string.label_expand else R.string.label_collapse)
    }



}
