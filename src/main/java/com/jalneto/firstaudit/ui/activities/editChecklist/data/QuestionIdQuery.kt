/*
 * Narrows a Realm FAQuestion query in place by adding an equality test of field "questionID"
 * against questionId.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAQuestion

import io.realm.RealmQuery

internal class QuestionIdQuery(private val questionId: String): (RealmQuery<FAQuestion>)->Unit {
    override fun invoke(query: RealmQuery<FAQuestion>) {
        query.equalTo("questionID", questionId)
    }
}
