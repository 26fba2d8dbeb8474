/*
 * Wraps an MVRevisor as a row that the adapter binds with RevisorViewHolder through its layout id.
 * As a data class, its equality, hashCode and copy cover all five constructor values, including
 * the mutable status.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVRevisor
import com.jalneto.firstaudit.domain.model.QuestionStateType

data class RevisorViewType(
    private val model: MVRevisor,
    private val questionId: String,
    private val sortNumber: Int,
    override val margin: Int,
    override var status: QuestionStateType,
) : ViewType<MVRevisor> {

    override fun questionID(): String {
        return questionId
    }

    override fun data(): MVRevisor {
        return model
    }

    override fun layoutId(): Int {
        return R.layout.question_revisor_raw
    }

    override fun sortNumber(): Int {
        return sortNumber
    }
}
