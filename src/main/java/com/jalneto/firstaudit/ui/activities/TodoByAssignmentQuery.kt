package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FATodo
import io.realm.RealmQuery

class TodoByAssignmentQuery(private val successAssignment: FAAssignment) : (RealmQuery<FATodo>) -> Unit {
    override fun invoke(queryFirst: RealmQuery<FATodo>) {
        queryFirst.equalTo("todoAssignments.id", successAssignment.id)
    }
}
