/*
 * Narrows an FAAssignment Realm query to records whose id field equals the stored assignmentId
 * string.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAAssignment
import io.realm.RealmQuery

internal class CollapseHeaderAssignmentQuery(val assignmentId: String) : (RealmQuery<FAAssignment>) -> Unit {
    override fun invoke(query: RealmQuery<FAAssignment>) {
         query.equalTo("id", assignmentId)
    }

}
