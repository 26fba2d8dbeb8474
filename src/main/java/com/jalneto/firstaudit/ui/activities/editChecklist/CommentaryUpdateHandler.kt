/*
 * Forwards the components changed by a commentary edit to updateView, with null for its other two
 * arguments.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

class CommentaryUpdateHandler(private val presenter: EditChecklistPresenter) : (List<UpdateComponent>) -> Unit {

    override fun invoke(changedComponents: List<UpdateComponent>) {
        presenter.updateView(changedComponents, null, null)
    }
}
