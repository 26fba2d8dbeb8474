/*
 * Wraps an MVUtilities rather than an MVAnswer, with question id, sort number, margin and status,
 * so it shares the ViewType contract with the answer wrappers in this package.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVUtilities
import com.jalneto.firstaudit.domain.model.QuestionStateType

data class UtilitiesViewType(private val model: MVUtilities,
                              private val questionId: String,
                              private val sortNumber: Int,
                              override val margin: Int,
                              override var status: QuestionStateType) : ViewType<MVUtilities> {

    override fun data(): MVUtilities {
        return model
    }

    override fun questionID(): String {
        return questionId
    }

    override fun sortNumber(): Int {
        return sortNumber
    }

    /**
     * Each ViewType returns its own layout resource, and this one returns question_utilities_row.
     */
    override fun layoutId(): Int {
        return R.layout.question_utilities_row
    }
}
