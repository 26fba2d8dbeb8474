/*
 * Filters an FAAssignment Realm query on its id field, matching the assignmentID string passed at
 * construction.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAAssignment
import io.realm.RealmQuery

internal class GetCollapseHeaderQuestionsQuery(val assignmentID: String) : (RealmQuery<FAAssignment>) -> Unit {
    override fun invoke(query: RealmQuery<FAAssignment>) {
        query.equalTo("id", assignmentID)
    }
}
