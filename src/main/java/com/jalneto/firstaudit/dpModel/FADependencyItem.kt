/*
 * Persists one dependency condition as a Realm object: a question sort number, a list of answer
 * strings, a value, an operation, and negative and connection codes.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class FADependencyItem(): RealmObject() {
    @PrimaryKey
    var dependencyItemID: String
    open var questionSortNumber: Int? = null
    var answers: RealmList<String>
    open var value: String? = null
    open var operation: String? = null
    open var negative: Int = 0
    open var connection: Int = 0

    /**
     * The init block runs after the field initializers, so negative and connection end at 1;
     * questionSortNumber starts at -1 and the answers list starts empty.
     */
    init {
        dependencyItemID = UUID.randomUUID().toString()
        questionSortNumber = -1
        answers = RealmList<String>()
        value = ""
        operation = ""
        negative = 1
        connection = 1
    }
}
