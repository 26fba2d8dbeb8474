package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FATodo
import io.realm.RealmQuery

/**
 * A realm equalTo query to get todos that contain the assignment with the given id.
 */
internal class GetQuestionsComponentTodoQuery(val assignmentId: String): (RealmQuery<FATodo>) -> Unit {
    override fun invoke(query: RealmQuery<FATodo>) {
        query.equalTo("todoAssignments.id", assignmentId)
    }
}
