/*
 * Narrows a Realm FAAssignment query in place by adding an equality test of field "id" against
 * assignmentId.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAAssignment

import io.realm.RealmQuery

internal class AssignmentIdQuery(private val assignmentId: String): (RealmQuery<FAAssignment>)->Unit {
    override fun invoke(query: RealmQuery<FAAssignment>) {
        query.equalTo("id", assignmentId)
    }
}
