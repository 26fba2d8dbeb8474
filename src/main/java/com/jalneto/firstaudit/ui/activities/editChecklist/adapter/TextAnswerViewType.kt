/*
 * Pairs one MVAnswer with its question id, sort number, margin and status as a ViewType whose
 * layout is text_answer_row.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVAnswer
import com.jalneto.firstaudit.domain.model.QuestionStateType

data class TextAnswerViewType(private val model: MVAnswer,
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

    /**
     * This overrides the interface default of -1, so callers see the sort number passed to the
     * constructor.
     */
    override fun sortNumber(): Int {
        return sortNumber
    }

    override fun layoutId(): Int {
        return R.layout.text_answer_row
    }
}
