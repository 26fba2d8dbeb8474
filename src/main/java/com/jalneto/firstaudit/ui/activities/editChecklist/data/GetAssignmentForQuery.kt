/*
 * Narrows an FAAssignment Realm query to records whose id equals assignmentId, with one equalTo
 * condition.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAAssignment
import io.realm.RealmQuery

internal class GetAssignmentForQuery(val assignmentId: String): (RealmQuery<FAAssignment>) -> Unit {
    override fun invoke(query: RealmQuery<FAAssignment>) {
        query.equalTo("id", assignmentId)
    }
}
