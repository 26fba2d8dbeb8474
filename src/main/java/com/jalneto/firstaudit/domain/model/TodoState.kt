/*
 * Maps numeric codes 1 to 5 to to-do workflow states, each with an icon drawable.
 */
package com.jalneto.firstaudit.domain.model

import androidx.annotation.DrawableRes
import com.jalneto.firstaudit.R

enum class TodoState(
    val state: Int,
    @DrawableRes val imageResource: Int
) {
    TODO(1, R.drawable.ic_todo),
    NEW(2, R.drawable.ic_todo_new),
    EDIT(3, R.drawable.ic_todo_edit),
    SIGNED(4, R.drawable.ic_todo_finished),
    FINISHED(5, R.drawable.ic_todo_sent);

    companion object {
        @JvmStatic
        fun getTodoStateFor(
            state: Int
        ): TodoState {
            return TodoState.values().find {
                it.state == state
            } ?: TODO
        }
    }
}
