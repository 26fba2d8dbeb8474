/*
 * Filters a Realm FAChecklist query in place to rows whose checklistID matches the held
 * checklist's checklistID.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAChecklist
import io.realm.RealmQuery

internal class DeleteChecklistQuery(private val checklist: FAChecklist) : (RealmQuery<FAChecklist>) -> Unit {
    override fun invoke(delete: RealmQuery<FAChecklist>) {
        delete.equalTo("checklistID", checklist.checklistID)
    }
}
