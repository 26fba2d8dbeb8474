/*
 * A stateless singleton that narrows a Realm FAAssignment query to rows whose isDeleted is true.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAAssignment
import io.realm.RealmQuery

internal object DeletedAssignmentsQuery : (RealmQuery<FAAssignment>) -> Unit {
    override fun invoke(query: RealmQuery<FAAssignment>) {
        query.equalTo("isDeleted", true)
    }
}
