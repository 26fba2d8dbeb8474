/*
 * Persists a checklist as a Realm object owning lists of FAQuestion and FARevisor plus name, type,
 * lock and terms fields.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class FAChecklist(): RealmObject() {
    @PrimaryKey
    var checklistID: String
    var faQuestions: RealmList<FAQuestion>
    var faRevisors: RealmList<FARevisor>
    open var name: String? = null
    open var reviseType: Int = 0
    open var isLocked: Boolean? = null
    open var termsPath: String? = null
    open var termsUrl: String? = null

    /**
     * Every new instance gets a random UUID key, empty lists, isLocked false and empty terms
     * strings, while name stays null.
     */
    init {
        checklistID = UUID.randomUUID().toString()
        faQuestions = RealmList<FAQuestion>()
        isLocked = false
        termsPath = ""
        termsUrl = ""
        faRevisors = RealmList<FARevisor>()
    }
}
