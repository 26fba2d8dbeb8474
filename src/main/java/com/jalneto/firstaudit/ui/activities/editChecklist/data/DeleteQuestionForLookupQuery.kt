/*
 * Filters an FAQuestion Realm query on questionID equal to questionId through one equalTo call on
 * the given query.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAQuestion
import io.realm.RealmQuery

internal class DeleteQuestionForLookupQuery(val questionId: String): (RealmQuery<FAQuestion>) -> Unit {
    override fun invoke(query: RealmQuery<FAQuestion>) {
        query.equalTo("questionID", questionId)
    }

}
