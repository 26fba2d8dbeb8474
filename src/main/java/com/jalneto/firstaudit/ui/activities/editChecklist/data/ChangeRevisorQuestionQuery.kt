/*
 * Limits an FAQuestion Realm query to questions whose questionID equals the given questionId,
 * taking a plain string instead of a ChangeComponent.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAQuestion
import io.realm.RealmQuery

internal class ChangeRevisorQuestionQuery(val questionId: String) : (RealmQuery<FAQuestion>) -> Unit {
    override fun invoke(query: RealmQuery<FAQuestion>) {
        query
            .equalTo("questionID", questionId)
    }
}
