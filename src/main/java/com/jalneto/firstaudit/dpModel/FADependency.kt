/*
 * Persists a dependency as a Realm object holding a connection code and a list of FADependencyItem
 * entries.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class FADependency(): RealmObject() {
    @PrimaryKey
    var dependencyID: String
    var connection: Int = 0
    var dependencyItems: RealmList<FADependencyItem>

    init {
        dependencyID = UUID.randomUUID().toString()
        // This runs after the field initializer, so a new dependency starts with connection 1, not
        // 0.
        connection = 1
        dependencyItems = RealmList<FADependencyItem>()
    }
}
