/*
 * Narrows a Realm FAAssignment query to the activity's userName and non-deleted rows, plus a
 * matching state unless status is "all".
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAAssignment
import io.realm.RealmQuery

class DeleteAssignmentsQuery(private val activity: DashboardActivity) : (RealmQuery<FAAssignment>) -> Unit {
    override fun invoke(query: RealmQuery<FAAssignment>) {
        query.equalTo("holdByUser", activity.userName)
        query.equalTo("isDeleted", false)
        if (activity.status != "all")
            query.equalTo("state", activity.status)
    }
}
