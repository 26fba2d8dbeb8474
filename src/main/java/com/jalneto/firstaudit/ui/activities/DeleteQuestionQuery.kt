/*
 * Filters a Realm FAQuestion query in place to rows whose questionID matches the held question's
 * questionID.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAQuestion
import io.realm.RealmQuery

internal class DeleteQuestionQuery(private val question: FAQuestion) : (RealmQuery<FAQuestion>) -> Unit {
    override fun invoke(delete: RealmQuery<FAQuestion>) {
        delete.equalTo("questionID", question.questionID)
    }
}
