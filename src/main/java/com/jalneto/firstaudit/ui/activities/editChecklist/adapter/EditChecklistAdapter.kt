/*
 * Drives a RecyclerView of checklist rows from one private list of ViewType items, where each
 * item's layoutId also serves as the view type that picks which holder is inflated. Holders get
 * the shared click listener and call back into the host through it for row actions. Callers
 * replace the whole list with setList or patch it by position, and each mutating method changes
 * the list first and then sends the matching notify call so RecyclerView's positions agree with
 * the list. Where a method checks a position, a null or out-of-range value is logged under the
 * questionChange tag and ignored instead of throwing.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.BaseViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.ButtonViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.EmptyViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.QuestionDescriptionViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.RevisorViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.SingleMultipleAnswerViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.TextAnswerViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.UtilitiesViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.YesNoNotRelevantAnswerViewHolder

class EditChecklistAdapter<E : ViewType<*>> (private val onItemClickListener: EditCheckListOnItemClickListener
) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Backing list owned by the adapter; setList copies into it, so later changes to the caller's
     * list do not reach it, and every read by position goes through it.
     */
    private var questionComponentsList: ArrayList<E> = ArrayList()

    /**
     * Callbacks implemented by the host; the adapter only hands this object to the holders it
     * creates and calls none of these methods itself.
     */
    interface EditCheckListOnItemClickListener {
        fun tackImageOnClick(item: ViewType<*>)
        fun openAttachment(item: UtilitiesViewType)
        fun editDropdownQuestion(item: TextAnswerViewType)
        fun editBasicDropdownQuestion(item: TextAnswerViewType)
        fun changeRevisor(item: RevisorViewType)
        fun deleteQuestion(item: UtilitiesViewType)
        fun expandEditText(item: ViewType<*>)
        fun changeRevisorDate(item: RevisorViewType)
        fun collapseHeader(item: QuestionDescriptionViewType)
        fun showTranslation(item: QuestionDescriptionViewType)
        fun questionChange(item: ChangeComponent)
        fun deficiencyType(item: RevisorViewType)
        fun getGeoCoordinates(item: TextAnswerViewType)
        fun datetimeAnswer(item: TextAnswerViewType)
        fun clearAnswer(item: ChangeComponent)
        fun scanQRCode(item: ViewType<*>)
        fun addNeuQuestion()
    }

    /**
     * viewType is the layout resource id returned by getItemViewType, so each branch inflates
     * exactly the layout it matches and wraps it in that layout's holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {



            R.layout.text_answer_row -> {
                TextAnswerViewHolder(
                    inflater.inflate(R.layout.text_answer_row, parent, false),
                    onItemClickListener
                )
            }
            R.layout.question_multiple_singel_answer_row -> {
                SingleMultipleAnswerViewHolder(
                    inflater.inflate(
                        R.layout.question_multiple_singel_answer_row,
                        parent,
                        false
                    ), onItemClickListener
                )
            }
            R.layout.question_utilities_row -> {
                UtilitiesViewHolder(
                    inflater.inflate(
                        R.layout.question_utilities_row,
                        parent,
                        false
                    ), onItemClickListener
                )
            }

            R.layout.question_revisor_raw -> {
                RevisorViewHolder(
                    inflater.inflate(
                        R.layout.question_revisor_raw,
                        parent,
                        false
                    ), onItemClickListener
                )
            }
            R.layout.question_description_row -> {
                QuestionDescriptionViewHolder(
                    inflater.inflate(
                        R.layout.question_description_row,
                        parent,
                        false
                    ), onItemClickListener
                )
            }

            R.layout.yes_no_not_relevant_row -> {
                YesNoNotRelevantAnswerViewHolder(
                    inflater.inflate(
                        R.layout.yes_no_not_relevant_row,
                        parent,
                        false
                    ), onItemClickListener
                )
            }

            R.layout.begehungs_fragen_button_layout -> {
                ButtonViewHolder(
                    inflater.inflate(
                        R.layout.begehungs_fragen_button_layout,
                        parent,
                        false
                    ), onItemClickListener
                )
            }
            else -> {
                // Any unmatched id, such as the -1 from DeleteViewType, gets an EmptyViewHolder
                // built from the header row layout, without the listener.
                EmptyViewHolder(inflater.inflate(R.layout.question_header_row, parent, false))
            }
        }

    }

    /**
     * getOrNull skips binding when position is past the end of the list instead of throwing.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        questionComponentsList.getOrNull(position)?.let {
            val params = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            // New params on every bind so a recycled view never keeps the previous row's
            // indentation; margin is used as a pixel value, so margin 32 gives a 32px start inset.
            params.marginStart = it.margin
            holder.itemView.layoutParams = params
            holder.bind(it)
        }
    }

    /**
     * Indexes directly, so position must lie inside the list, which holds while getItemCount
     * reports the list size.
     */
    override fun getItemViewType(position: Int): Int {
        return questionComponentsList[position].layoutId()
    }

    override fun getItemCount(): Int {
        return questionComponentsList.size
    }

    /**
     * Full reset: notifyDataSetChanged makes RecyclerView rebind every row with no item
     * animations.
     */
    fun setList(list: List<E>) {
        questionComponentsList.clear()
        questionComponentsList.addAll(list)
        notifyDataSetChanged()
    }

    fun insertElement(data: E, position: Int? = null) {
        // Accepts position == size, which appends; with 5 items positions 0 to 5 are inserted and
        // 6 is logged and dropped, and a null position also only logs.
        if (position != null && position < questionComponentsList.size+1) {
            Log.d("questionChange", "insertElement position:$position questionId${data.questionID()} ")
            questionComponentsList.add(position, data)
            notifyItemInserted(position)
        }else{
            Log.d("questionChange", "falsch insertElement position$position")
        }
    }

    /**
     * Inserts the whole list as one block at position and notifies one range of data.size items;
     * only a null position is rejected here.
     */
    fun insertElements(data: List<E>, position: Int? = null) {
        if (position != null) {
            Log.d("questionChange","insertElements position:$position questionId${data.size} ")
            questionComponentsList.addAll(position,data)
            notifyItemRangeInserted(position,data.size)
        }else{
            Log.d("questionChange","falsch insertElements position$position")
        }
    }

    fun updateElement(data: E, position: Int) {
        if (position >= 0&&position < questionComponentsList.size) {
            Log.d("questionChange","updateElement position$position")
            questionComponentsList[position] = data
            notifyItemChanged(position)
        }else{
            Log.d("questionChange","falsch updateElement position$position")
        }
    }

    /**
     * Writes each item at startIndex + index, so startIndex 4 with three items targets 4, 5 and 6,
     * skipping any index outside the list.
     */
    fun updateElements(updateDataList: List<E>, startIndex: Int) {
     updateDataList.forEachIndexed { index, type ->
            val updateIndex = index+startIndex
            if (updateIndex >= 0&&updateIndex < questionComponentsList.size) {
                // ich mache kein notify, denn es wird zu viele callback erzeugen (warten auff alle datan)
                Log.d("questionChange","updateElements updateIndex$updateIndex")
                questionComponentsList[updateIndex] = type
            }else{
                Log.d("questionChange","falsch updateElements updateIndex$updateIndex")
            }
        }
        // One range notification after all writes covers startIndex through startIndex + size - 1,
        // including indices that were skipped.
        notifyItemRangeChanged(startIndex, updateDataList.size)
    }

    /**
     * Removes the inclusive range startIndex..endIndex, with endIndex defaulting to the last index
     * at call time. itemCount goes straight to notifyItemRangeRemoved rather than being derived,
     * so callers must pass endIndex - startIndex + 1 for RecyclerView to match the list.
     */
    fun removeElements(startIndex: Int, endIndex: Int = questionComponentsList.size - 1, itemCount: Int) {
        // A one-item range goes through removeElement, which does its own bounds check and notify
        // and ignores itemCount.
        if (startIndex == endIndex) {
            removeElement(startIndex)
        } else {
            val max = questionComponentsList.size - 1
            if (startIndex > max) {
                Log.d("questionChange", "removeElements falsch delete startIndex$startIndex")
                return
            }
            if (endIndex > max) {
                Log.d("questionChange", "removeElements falsch delete endIndex$endIndex")
                return
            }
            if(startIndex > endIndex){
                Log.d("questionChange", "removeElements falsch delete startIndex$startIndex, endIndex$endIndex")
                return
            }
            if(startIndex <= endIndex) {
                // Removing from the end downward keeps lower indices stable: start 2 and end 4
                // remove 4, 3, then 2, so each index still points at its original item.
                for (index in endIndex downTo startIndex) {
                    Log.d(
                        "questionChange",
                        "removeElements  delete index$index startIndex$startIndex, endIndex$endIndex, itemCount$itemCount"
                    )
                    questionComponentsList.removeAt(index)
                }
            }
                notifyItemRangeRemoved(startIndex, itemCount)
        }
    }

    /**
     * Single-item removal with a full bounds check; an out-of-range index is logged with the
     * current size and changes nothing.
     */
    fun removeElement(index: Int) {
        if (index >= 0 && index < questionComponentsList.size) {
            questionComponentsList.removeAt(index)
            notifyItemRemoved(index)
        } else {
            Log.d("questionChange","removeElement falsch delete index${index} size${questionComponentsList.size}")
        }
    }
}
