/*
 * After a revisor name change, passes the updated components to updateView with its other two
 * arguments null.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

class RevisorConfirmUpdate(private val presenter: EditChecklistPresenter) : (List<UpdateComponent>) -> Unit {

    override fun invoke(components: List<UpdateComponent>) {
        presenter.updateView(components, null, null)
    }
}
