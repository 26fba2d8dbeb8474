/*
 * Filters a Realm FAAnswer query in place to rows whose answerId matches the held answer's
 * answerId.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAAnswer
import io.realm.RealmQuery

internal class DeleteAnswerQuery(private val answer: FAAnswer) : (RealmQuery<FAAnswer>) -> Unit {
    override fun invoke(delete: RealmQuery<FAAnswer>) {
        delete.equalTo("answerId", answer.answerId)
    }
}
