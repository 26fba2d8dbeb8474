/*
 * Limits an FAQuestion Realm query to questions whose questionID equals the value of
 * item.questionID(), which is called again each time the query is invoked.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.QuestionDescriptionViewType
import io.realm.RealmQuery

internal class CollapseHeaderQuestionQuery(val item: QuestionDescriptionViewType) : (RealmQuery<FAQuestion>) -> Unit {
    override fun invoke(query: RealmQuery<FAQuestion>) {
        query.equalTo("questionID", item.questionID())
    }

}
