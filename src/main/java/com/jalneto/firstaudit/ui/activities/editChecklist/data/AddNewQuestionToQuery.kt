/*
 * Narrows a Realm query over FAAssignment records to those whose id field equals assignmentId,
 * changing the query in place.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAAssignment
import io.realm.RealmQuery

internal class AddNewQuestionToQuery(val assignmentId: String) : (RealmQuery<FAAssignment>) -> Unit {
    override fun invoke(query: RealmQuery<FAAssignment>) {
        query.equalTo("id", assignmentId)
    }
}
