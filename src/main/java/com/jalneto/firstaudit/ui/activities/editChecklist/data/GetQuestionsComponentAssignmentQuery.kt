/*
 * Narrows an FAAssignment Realm query to records whose id field equals assignmentId; invoke
 * returns nothing and only changes the query.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAAssignment
import io.realm.RealmQuery

internal class GetQuestionsComponentAssignmentQuery(val assignmentId: String): (RealmQuery<FAAssignment>) -> Unit {
    override fun invoke(query: RealmQuery<FAAssignment>) {
        query.equalTo("id", assignmentId)
    }
}
