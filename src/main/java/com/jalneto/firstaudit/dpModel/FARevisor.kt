/*
 * Persists a revisor's username and names in Realm, keyed by a UUID string generated per new
 * instance.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class FARevisor : RealmObject() {
    var username: String? = ""
    var firstname: String? = ""
    var lastname: String? = ""

    @PrimaryKey
    var revisorID: String = UUID.randomUUID().toString()
}
