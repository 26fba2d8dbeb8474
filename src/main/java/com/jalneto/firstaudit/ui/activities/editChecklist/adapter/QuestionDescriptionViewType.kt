/*
 * Wraps an MVQuestionDescription as a list row, returning the constructor's id, margin and sort
 * number unchanged, and its layoutId routes it to QuestionDescriptionViewHolder in the adapter.
 * status is a var, so the row's state can change without replacing the row.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVQuestionDescription
import com.jalneto.firstaudit.domain.model.QuestionStateType

class QuestionDescriptionViewType(
    private val model: MVQuestionDescription,
    private val questionId: String,
    override val margin: Int,
    private val sortNumber: Int,
    override var status: QuestionStateType,
) : ViewType<MVQuestionDescription> {

    override fun questionID(): String {
        return questionId
    }

    override fun data(): MVQuestionDescription {
        return model
    }

    override fun layoutId(): Int {
        return R.layout.question_description_row
    }

    override fun sortNumber(): Int {
        return sortNumber
    }
}
