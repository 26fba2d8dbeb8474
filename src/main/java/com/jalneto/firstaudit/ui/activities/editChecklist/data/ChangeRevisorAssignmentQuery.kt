/*
 * Adds an equalTo filter on the id field to an FAAssignment Realm query, using assignmentId as the
 * value.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAAssignment
import io.realm.RealmQuery

internal class ChangeRevisorAssignmentQuery(val assignmentId: String) : (RealmQuery<FAAssignment>) -> Unit {
    override fun invoke(query: RealmQuery<FAAssignment>) {
        query.equalTo("id", assignmentId)
    }
}
