/*
 * Limits an FAAnswer Realm query to answers whose answerId equals the ChangeComponent's
 * componentId; this query matches componentId, not questionId.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.FAAnswer
import io.realm.RealmQuery

internal class ChangedAnswerQuery(val changeComponent: ChangeComponent) : (RealmQuery<FAAnswer>) -> Unit {
    override fun invoke(query: RealmQuery<FAAnswer>) {
        query.equalTo("answerId", changeComponent.componentId)
    }
}
