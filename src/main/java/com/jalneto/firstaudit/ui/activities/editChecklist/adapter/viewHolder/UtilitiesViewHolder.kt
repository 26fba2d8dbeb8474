/*
 * Binds the utilities row under a checklist question from a UtilitiesViewType's flags, showing or
 * hiding the info, delete, camera and commentary buttons. Each visible button gets themed colours
 * and a click handler that hands the modelView to an EditCheckListOnItemClickListener callback.
 * The camera, commentary and delete blocks each clone the current constraints of utilityLayout,
 * change some of them and apply them back. Because each block starts from a clone, later blocks
 * keep the links made by earlier ones. Together they chain info, delete, camera and commentary,
 * and add a checklistItemMargin gap only where a visible button comes before.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.color
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.UtilitiesViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

import org.jetbrains.anko.backgroundColor

class UtilitiesViewHolder(itemView: View, private val editCheckListOnItemClickListener: EditChecklistAdapter.EditCheckListOnItemClickListener) : BaseViewHolder(itemView) {

    override fun bind(modelView: ViewType<*>) {
        val data = (modelView as UtilitiesViewType).data()
        val cameraLayout: ConstraintLayout = itemView.findViewById(R.id.cameraUtilityButtonLayout)
        when (data.haveImage) {
            true -> {
                // The condition reduces to infoBox non-empty or haveDelete. For example, with
                // infoBox "" and haveDelete false nothing comes before the camera, so the margin
                // is 0. App.instance must be set before bind, or the !! throws.
                val cameraMargin = when (
                        (data.infoBox != "" && data.haveDelete.not()) ||
                                data.haveDelete
                ) {
                    true -> App.instance!!.resources.getDimensionPixelSize(R.dimen.checklistItemMargin)
                    false -> 0
                }
                // This margin sits on the camera's end link toward the commentary button. The
                // commentary block below sets the commentary's start link separately.
                val commentaryMargin = when (data.haveCommentary) {
                    true -> App.instance!!.resources.getDimensionPixelSize(R.dimen.checklistItemMargin)
                    false -> 0
                }

                itemView.findViewById<ConstraintLayout>(R.id.utilityLayout).let {
                    ConstraintSet().apply {
                        clone(it)
                        connect(R.id.cameraUtilityButtonLayout, ConstraintSet.START, R.id.deleteUtilityButton, ConstraintSet.END, cameraMargin)
                        connect(R.id.cameraUtilityButtonLayout, ConstraintSet.END, R.id.commentaryUtilityButtonLayout, ConstraintSet.START, commentaryMargin)
                    }.applyTo(it)
                }
                cameraLayout.apply {
                    setOnClickListener {
                        editCheckListOnItemClickListener.tackImageOnClick(modelView)
                    }
                    visibility = View.VISIBLE
                    // A required photo turns the camera button red in place of the normal theme
                    // background.
                    backgroundColor =
                            if (data.isRequiredPhoto) context.color(R.color.Red) else configurationModules.colors.c9
                    findViewById<ImageView>(R.id.cameraUtilityButton).setColorFilter(configurationModules.colors.c19)
                    findViewById<TextView>(R.id.imageCountTextView).apply {
                        // haveImage is always true inside this branch, so only imageCount decides
                        // the badge. With a count of 0 the badge is hidden, and with a count of 3
                        // it shows "3" on a tinted background.
                        if (data.haveImage && data.imageCount > 0) {
                            visibility = View.VISIBLE
                            text = data.imageCount.toString()
                            background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                    configurationModules.colors.c2, BlendModeCompat.SRC_ATOP)
                        } else {
                            visibility = View.GONE
                        }
                    }
                }
            }
            false -> cameraLayout.visibility = View.GONE
        }
        val infoButton: ImageView = itemView.findViewById(R.id.infoUtilityButton)
        // The info button is shown only for non-empty infoBox text, and a tap opens the attachment
        // for the item.
        when (data.infoBox != "") {
            true -> infoButton.apply {
                visibility = View.VISIBLE
                backgroundColor = configurationModules.colors.c9
                setColorFilter(configurationModules.colors.c19)
                setOnClickListener {
                    editCheckListOnItemClickListener.openAttachment(modelView)
                }
            }
            false -> infoButton.visibility = View.GONE
        }
        // The label copies the button's visibility, so it appears and disappears together with it.
        itemView.findViewById<View>(R.id.infoUtilityLabel).visibility = infoButton.visibility

        val commentaryLayout: ConstraintLayout = itemView.findViewById(R.id.commentaryUtilityButtonLayout)
        when (data.haveCommentary) {
            true -> {
                // The commentary start gets a gap only when the info button is the only visible
                // one before it. For example, with info shown and image and delete hidden the gap
                // is checklistItemMargin. With the image shown the gap is 0, because the camera
                // branch already put any gap on the camera's end link.
                val commentaryMargin =
                        when (data.infoBox != "" && data.haveImage.not() && data.haveDelete.not()) {
                            true -> App.instance!!.resources.getDimensionPixelSize(R.dimen.checklistItemMargin)
                            false -> 0
                        }
                itemView.findViewById<ConstraintLayout>(R.id.utilityLayout).let {
                    ConstraintSet().apply {
                        clone(it)
                        connect(R.id.commentaryUtilityButtonLayout, ConstraintSet.START, R.id.cameraUtilityButtonLayout, ConstraintSet.END, commentaryMargin)
                    }.applyTo(it)
                }
                commentaryLayout.apply {
                    setOnClickListener {
                        editCheckListOnItemClickListener.expandEditText(modelView)
                    }
                    visibility = View.VISIBLE
                    backgroundColor = configurationModules.colors.c9
                    findViewById<ImageView>(R.id.commentaryUtilityButton).setColorFilter(configurationModules.colors.c19)
                    findViewById<View>(R.id.commentaryStatusView).apply {
                        // haveCommentary is always true here, so the status dot shows exactly when
                        // commentary text exists.
                        if (data.haveCommentary && data.commentary.isNotEmpty()) {
                            visibility = View.VISIBLE
                            background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                    configurationModules.colors.c2, BlendModeCompat.SRC_ATOP)
                        } else {
                            visibility = View.GONE
                        }
                    }
                }
            }
            false -> commentaryLayout.visibility = View.GONE
        }

        val deleteButton: ImageView = itemView.findViewById(R.id.deleteUtilityButton)
        when (data.haveDelete) {
            true -> {
                // The delete button gets a start gap only when the info button is shown before it.
                val deleteMargin =
                        when (data.infoBox != "") {
                            true -> App.instance!!.resources.getDimensionPixelSize(R.dimen.checklistItemMargin)
                            false -> 0
                        }
                // This block runs after the camera and commentary blocks, and cloning keeps their
                // links in place.
                itemView.findViewById<ConstraintLayout>(R.id.utilityLayout).let {
                    ConstraintSet().apply {
                        clone(it)
                        connect(R.id.deleteUtilityButton, ConstraintSet.START, R.id.infoUtilityButton, ConstraintSet.END, deleteMargin)
                    }.applyTo(it)
                }
                deleteButton.apply {
                    visibility = View.VISIBLE
                    backgroundColor = configurationModules.colors.c9
                    setColorFilter(configurationModules.colors.c19)
                    setOnClickListener {
                        editCheckListOnItemClickListener.deleteQuestion(modelView)
                    }
                }
            }
            false -> deleteButton.visibility = View.GONE
        }
        // The delete label follows the button, so it is hidden whenever the delete button is
        // hidden.
        itemView.findViewById<View>(R.id.deleteUtilityLabel).visibility = deleteButton.visibility
    }
}
