/*
 * Restricts an FAAssignment Realm query to rows whose id equals the assignment id given at
 * construction.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAAssignment
import io.realm.RealmQuery

class DeleteFAAssignmentQuery(private val assignmentId: String):(RealmQuery<FAAssignment>)->Unit {
    override fun invoke(queryFirst: RealmQuery<FAAssignment>) {
        queryFirst.equalTo("id", assignmentId)
    }
}
