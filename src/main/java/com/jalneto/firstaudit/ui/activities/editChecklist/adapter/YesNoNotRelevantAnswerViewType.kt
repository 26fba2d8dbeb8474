/*
 * Carries one MVAnswer with its question id, sort number, margin and status as a ViewType tied to
 * the yes_no_not_relevant_row layout.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVAnswer
import com.jalneto.firstaudit.domain.model.QuestionStateType

/**
 * Status is the only property here that can change after construction.
 */
data class YesNoNotRelevantAnswerViewType(private val model: MVAnswer,
                                 private val questionId: String,
                                 private val sortNumber: Int,
                                 override val margin: Int,
                                 override var status: QuestionStateType) : ViewType<MVAnswer> {

    /**
     * Returns the instance passed to the constructor, not a copy.
     */
    override fun data(): MVAnswer {
        return model
    }

    override fun questionID(): String {
        return questionId
    }

    override fun sortNumber(): Int {
        return sortNumber
    }

    override fun layoutId(): Int {
        return R.layout.yes_no_not_relevant_row
    }

}
