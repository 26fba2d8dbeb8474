package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FATodo
import io.realm.RealmQuery

class AssignmentTodoQuery(private val faAssignment: FAAssignment) :
    (RealmQuery<FATodo>) -> Unit {
    override fun invoke(query: RealmQuery<FATodo>) {
        query.equalTo("todoAssignments.id", faAssignment.id)
    }
}
