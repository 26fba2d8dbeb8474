package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAQuestion
import io.realm.RealmQuery

internal class ChangeRevisorQuestionQuery(val questionId: String) : (RealmQuery<FAQuestion>) -> Unit {
    override fun invoke(queryFirst: RealmQuery<FAQuestion>) {
        // Restricts the passed query to questions whose questionID equals questionId.
        queryFirst
            .equalTo("questionID", questionId)
    }
}
