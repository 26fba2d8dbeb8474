/*
 * Fixed list row that renders the button layout; it carries no data and reports question id "-1",
 * zero margin and NoChange status.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.QuestionStateType

class ButtonViewType() : ViewType<Unit> {
    override fun questionID(): String {
        return "-1"
    }

    override fun data() {
        //nichts
    }

    override fun layoutId(): Int {
        return R.layout.begehungs_fragen_button_layout
    }

    override val margin = 0
    override var status = QuestionStateType.NoChange
}
