/*
 * Adds one equalTo condition to an FAQuestion Realm query, keeping questions whose questionID
 * equals changeComponent.questionId as read at invocation time.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.FAQuestion
import io.realm.RealmQuery

internal class ChangeQuestionRetryQuery(val changeComponent: ChangeComponent) : (RealmQuery<FAQuestion>) -> Unit {
    override fun invoke(query: RealmQuery<FAQuestion>) {
        query.equalTo("questionID", changeComponent.questionId)
    }
}
