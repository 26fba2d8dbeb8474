/*
 * Realm-persisted user with a random UUID primary key, name and email strings that default to
 * empty, and a list of FAAssignment links.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class FAUser : RealmObject() {
    @PrimaryKey
    open var userId: String = UUID.randomUUID().toString()

    open var username: String = ""

    open var firstname: String = ""

    open var lastname: String = ""

    open var email: String = ""

    open var faAssignment: RealmList<FAAssignment> = RealmList<FAAssignment>()
}
