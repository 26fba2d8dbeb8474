/*
 * Marker row for a removed question: it keeps the question id with Deleted status, and its
 * layoutId of -1 matches none of the adapter's layouts.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.domain.model.QuestionStateType

class DeleteViewType(private val questionId: String) : ViewType<Unit> {
    override fun questionID(): String {
        return questionId
    }

    override fun data() {
        //nichts
    }

    override fun layoutId(): Int {
        return -1
    }

    override val margin = 0
    override var status = QuestionStateType.Deleted
}
