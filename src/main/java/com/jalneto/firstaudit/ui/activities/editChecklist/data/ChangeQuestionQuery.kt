/*
 * Restricts an FAQuestion Realm query to questions whose questionID matches the ChangeComponent's
 * questionId; invoke changes the passed query and returns nothing.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.FAQuestion
import io.realm.RealmQuery

internal class ChangeQuestionQuery(val changeComponent: ChangeComponent) :  (RealmQuery<FAQuestion>) -> Unit {
    override fun invoke(query:RealmQuery<FAQuestion>) {
        query.equalTo("questionID", changeComponent.questionId)
    }

}
