/*
 * Passes deleted components, given as nested int lists, to presenter.updateView as its third
 * argument.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

internal class DeleteQuestionCallback(private val presenter: EditChecklistPresenter): (ArrayList<ArrayList<Int>>) -> Unit {
    override fun invoke(deletedComponent: ArrayList<ArrayList<Int>>) {
        presenter.updateView(null, null, deletedComponent)
    }
}
