/*
 * Adds an equalTo condition so an FAAssignment Realm query keeps only records whose id is
 * assignmentId.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAAssignment
import io.realm.RealmQuery

internal class GetAssignmentStateForIdQuery(val assignmentId: String): (RealmQuery<FAAssignment>) -> Unit {
    override fun invoke(query: RealmQuery<FAAssignment>) {
        query.equalTo("id", assignmentId)
    }

}
