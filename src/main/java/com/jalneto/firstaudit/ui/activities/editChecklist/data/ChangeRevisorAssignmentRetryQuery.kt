/*
 * Filters an FAAssignment Realm query to records whose id equals assignmentId, changing the query
 * it receives.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAAssignment
import io.realm.RealmQuery

internal class ChangeRevisorAssignmentRetryQuery(val assignmentId: String) : (RealmQuery<FAAssignment>) -> Unit {
    override fun invoke(query: RealmQuery<FAAssignment>) {
        query.equalTo("id", assignmentId)
    }
}
