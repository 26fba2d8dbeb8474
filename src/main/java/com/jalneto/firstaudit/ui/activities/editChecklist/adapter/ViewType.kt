/*
 * Shared contract that each row item implements, typed by its payload.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.domain.model.QuestionStateType

interface ViewType<T> {

    fun data(): T

    fun layoutId(): Int

    fun questionID(): String

    /**
     * Items that don't override this report -1.
     */
    fun sortNumber(): Int {
        return -1
    }

    val margin: Int

    var status: QuestionStateType

}
