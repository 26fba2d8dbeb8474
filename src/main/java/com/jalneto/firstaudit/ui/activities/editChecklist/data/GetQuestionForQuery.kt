/*
 * Restricts an FAQuestion Realm query to questions whose questionID equals questionId, changing
 * the query in place.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAQuestion
import io.realm.RealmQuery

internal class GetQuestionForQuery(val questionId: String): (RealmQuery<FAQuestion>) -> Unit {
    override fun invoke(query: RealmQuery<FAQuestion>) {
        query.equalTo("questionID", questionId)
    }
}
