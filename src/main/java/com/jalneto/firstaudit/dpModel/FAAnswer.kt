/*
 * Realm-stored answer record, keyed by a random UUID string made at construction, holding images
 * and an optional revisor with end date.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

open class FAAnswer : RealmObject() {
    @PrimaryKey
    var answerId = UUID.randomUUID().toString()
    var answer = ""
    var preDefinedAnswer = ""
    var name = ""
    var faImage = RealmList<FAImage>()
    var revisor: FARevisor? = null
    var revisorEndDate: Date? = null
}
