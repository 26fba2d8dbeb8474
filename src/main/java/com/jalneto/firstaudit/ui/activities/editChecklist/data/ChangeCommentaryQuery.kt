/*
 * Restricts a Realm query over FAQuestion records to those whose questionID equals the questionId
 * of the given ChangeComponent.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.FAQuestion
import io.realm.RealmQuery

internal class ChangeCommentaryQuery(val changeComponent: ChangeComponent) : (RealmQuery<FAQuestion>) -> Unit {
    override fun invoke(query: RealmQuery<FAQuestion>) {
        query
            .equalTo("questionID", changeComponent.questionId)
    }
}
