/*
 * Shows assignments in a RecyclerView, one row per FAAssignment, and switches between normal
 * tapping and a multi-select mode opened by long press. Each bind takes the row's title, a slug
 * summary and a state icon from its assignment. For the select button it reads and writes
 * SelectedAssignmentsManager.selectedAssignments at the same position index used for
 * assignmentList. Taps, deletes and checkbox visibility changes go out through the
 * DelegateDeleteItemOnClickListener passed in, which both the adapter and every ViewHolder
 * delegate to. New data from setAssignmentListAdapter ends selection mode, while
 * selectAllAssignment and long press redraw every row through notifyDataSetChanged.
 */
package com.jalneto.firstaudit.ui.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.getConfigurationModules
import com.jalneto.firstaudit.helper.SelectedAssignmentsManager
import com.squareup.picasso.Picasso

/**
 * Implements DelegateDeleteItemOnClickListener by forwarding to delegate, so calls made here such
 * as onClickAssignment and assignmentDeleteItemListener land on the supplied listener.
 */
class AssignmentListAdapter (delegate: DelegateDeleteItemOnClickListener, val activity: Activity) :
        RecyclerView.Adapter<AssignmentListAdapter.ViewHolder>(), DelegateDeleteItemOnClickListener by delegate {

    /**
     * Set by selectAllAssignment and cleared on long press or new data; during bind it only
     * decides which background a selectable button gets.
     */
    private var selectAll = false
    /**
     * True while multi-select mode is on; a row tap then toggles selection instead of opening the
     * assignment.
     */
    private var showCheckBoxes = false
    private var assignmentList = listOf<FAAssignment>()
    /**
     * The same delegate object, handed to each ViewHolder so holders forward to the same listener
     * as the adapter.
     */
    val instance: DelegateDeleteItemOnClickListener = delegate

    /*
        ViewHolder gets created by the onCreateViewHolder method.
     */

    inner class ViewHolder(val view: View, listener: DelegateDeleteItemOnClickListener) : RecyclerView.ViewHolder(view), DelegateDeleteItemOnClickListener by listener {

        var viewForeground: ConstraintLayout = view.findViewById(R.id.view_foreground)

        /**
         * Runs on every bind and resets colors, texts, state icon and padding, so a recycled row
         * shows only this assignment's values.
         */
        fun bind(assignment: FAAssignment) {
            configureView(this@ViewHolder)
            val editTxtName = view.findViewById<TextView>(R.id.editTxtName)
            editTxtName?.text = "${assignment.name}: ${assignment.faChecklist?.name}"

            val description = getDescription(assignment)

            val editTxtDescription = view.findViewById<TextView>(R.id.editTxtDescription)
            editTxtDescription.text = description

            // Signing takes precedence: isSigned true with state "inbearbeitung" still gets
            // ic_todo_finished. State "VERSCHICKT" matches case-insensitively and shows the sent
            // icon even when signed. isSigned null counts as not signed.
            val assignmentStateResId = when {
                (assignment.isSigned == true && !assignment.state.equals("verschickt", ignoreCase = true)) -> R.drawable.ic_todo_finished
                assignment.state.equals("inbearbeitung", ignoreCase = true) -> R.drawable.bt_edited_ok
                assignment.state.equals("verschickt", ignoreCase = true) -> R.drawable.ic_bt_sent_noborder
                else -> R.drawable.bt_new_ok
            }
            view.findViewById<ImageView>(R.id.stateImageButton).setImageResource(assignmentStateResId)
            // Uses the same condition as the first branch above: only the finished icon gets a
            // 15px inset, and other icons are set back to 0 because the holder may be recycled.
            if (assignment.isSigned == true && !assignment.state.equals("verschickt", ignoreCase = true)) {
                view.findViewById<ImageView>(R.id.stateImageButton).setPadding(15,15,15,15)
            } else {
                view.findViewById<ImageView>(R.id.stateImageButton).setPadding(0,0,0,0)
            }

            // The position is read at click time; the indices check drops clicks while the holder
            // has no adapter position (-1) or when the list has shrunk.
            view.setOnClickListener {
                if (absoluteAdapterPosition in assignmentList.indices) {
                    if (!showCheckBoxes)
                        onClickAssignment(assignmentId = assignmentList[absoluteAdapterPosition].id)
                    else
                        selectAssignment(this, absoluteAdapterPosition)
                }
            }

            // Long-press selection is wired only when both the resource flag and the configured
            // module flag are false.
            val hideSendButton = view.context.resources.getBoolean(R.bool.hideSendButton)
            if (!hideSendButton && !getConfigurationModules().enabledModules.enableHideSendButton) {
                view.setOnLongClickListener {
                    // Toggling the mode also clears selectAll, tells the delegate to show or hide
                    // its checkbox view, and rebinds all rows so each one shows or hides its
                    // select button.
                    showCheckBoxes = !showCheckBoxes
                    selectAll = false
                    showCheckBoxView(showCheckBoxes)
                    notifyDataSetChanged()
                    true
                }

                if (showCheckBoxes) {
                    view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).visibility = View.VISIBLE

                    view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment)
                            .setOnClickListener {
                                selectAssignment(this, absoluteAdapterPosition)
                            }

                    // Rows in state -1 get the clear image and the c9 background, and
                    // selectAssignment never toggles them. Other rows show the selected image with
                    // c2 under selectAll or c5 otherwise.
                    if(SelectedAssignmentsManager.selectedAssignments[absoluteAdapterPosition].state == -1){
                        Picasso.get().load(R.drawable.bt_clear)
                            .into(view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment))
                        view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).setBackgroundColor(getConfigurationModules().colors.c9) // make not selectable
                    }
                    else {
                        Picasso.get().load(R.drawable.ic_selected_assignment)
                            .into(view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment))
                        if (selectAll) {
                            view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).setBackgroundColor(getConfigurationModules().colors.c2) // make selected
                        } else {
                            view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).setBackgroundColor(getConfigurationModules().colors.c5) // make selectable
                        }
                    }
                } else {
                    view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).visibility = View.GONE
                }
                // The label copies the button's visibility so both appear and vanish together.
                view.findViewById<View>(R.id.selectAssignmentLabel).visibility = view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).visibility
            }
        }

    }

    /*
        Adapter class methods
     */

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.row_assignment_list, parent, false),
                    instance
            )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows without a checklist are collapsed to zero size rather than dropped. This keeps
        // positions aligned with assignmentList and the selection states. A recycled holder is
        // given back the row layout's visibility and size before it shows an assignment.
        if (position < 0 || assignmentList.size <= position || assignmentList[position].faChecklist == null) {
            holder.itemView.visibility = View.GONE
            holder.itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
            return
        }
        holder.itemView.visibility = View.VISIBLE
        holder.itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        holder.bind(assignmentList[position])
    }

    override fun getItemCount() = assignmentList.count()

    /**
     * Replaces the whole list and leaves multi-select mode; the states in
     * SelectedAssignmentsManager are not touched here.
     */
    fun setAssignmentListAdapter(assignmentList: List<FAAssignment>) {
        this.assignmentList = assignmentList
        showCheckBoxes = false
        selectAll = false
        notifyDataSetChanged()
    }

    /**
     * Out-of-range positions are ignored. Otherwise only the assignment id goes to the delegate,
     * and assignmentList itself is left as is.
     */
    fun removeAssignment(position: Int) {
        if (position < 0 || assignmentList.size <= position) {
            return
        }
        assignmentDeleteItemListener(assignmentList[position].id)
    }

    /*
        Utils
     */

    // State values: -1 not selectable, 0 selectable, 1 selected
    private fun selectAssignment(holder: ViewHolder, position: Int){
        // Toggles only between 0 and 1, so a -1 row stays unchanged. The button background is
        // updated directly, without notifying the adapter.
        if(SelectedAssignmentsManager.selectedAssignments[position].state == 0){
            SelectedAssignmentsManager.selectedAssignments[position].state = 1
            holder.view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).setBackgroundColor(getConfigurationModules().colors.c2) //make selected
        }else{
            if(SelectedAssignmentsManager.selectedAssignments[position].state == 1){
                SelectedAssignmentsManager.selectedAssignments[position].state = 0
                holder.view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).setBackgroundColor(getConfigurationModules().colors.c5) //make selectable
            }
        }
    }

    /**
     * Redraws all rows so select buttons pick up the new background; the per-position states in
     * SelectedAssignmentsManager are not changed here.
     */
    fun selectAllAssignment(selectAll: Boolean) {
        this.selectAll = selectAll
        notifyDataSetChanged()
    }

    /**
     * Joins the names of at most the first four slugs. Example: names A, B, C, D, E give "A | B |
     * C | D". Indexes 0–2 append " | " when the next name is non-empty, index 3 is added bare and
     * later ones are dropped. An empty name before index 3 adds nothing.
     */
    private fun getDescription(assignment: FAAssignment): String {
        return assignment.faSlugs.mapIndexed { index, slug ->
            val nextName = if (assignment.faSlugs.size > index + 1) (assignment.faSlugs[index + 1]?.name ?: "") else ""
            when {
                (index == 3) -> {
                    slug.name
                }
                (index < 3 && slug.name != "") -> {
                    slug.name + if (nextName != "") " | " else ""
                }
                else -> ""
            }
        }.joinToString(separator = "")
    }

    /**
     * Applies the configured text and background colors on every bind.
     */
    private fun configureView(holder: ViewHolder){
        holder.view.findViewById<TextView>(R.id.textView).setTextColor(getConfigurationModules().colors.c8)
        holder.view.findViewById<TextView>(R.id.editTxtName).setTextColor(getConfigurationModules().colors.c2)
        holder.view.findViewById<TextView>(R.id.editTxtDescription).setTextColor(getConfigurationModules().colors.c8)
        holder.view.findViewById<ImageView>(R.id.stateImageButton).setBackgroundColor(getConfigurationModules().colors.c2)
    }
}
