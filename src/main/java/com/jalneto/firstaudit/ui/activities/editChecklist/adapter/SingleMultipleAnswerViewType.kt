/*
 * Holds one MVAnswer with its question id, sort number, margin and status behind the ViewType
 * interface, and names the row layout it should use.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVAnswer
import com.jalneto.firstaudit.domain.model.QuestionStateType

/**
 * As a data class, equality covers all five constructor values, including the mutable status.
 */
data class SingleMultipleAnswerViewType(private val model: MVAnswer,
                                   private val questionId: String,
                                   private val sortNumber: Int,
                                   override val margin: Int,
                                   override var status: QuestionStateType) : ViewType<MVAnswer> {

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
        return R.layout.question_multiple_singel_answer_row
    }

}
