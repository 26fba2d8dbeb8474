/*
 * Persists a named slug and its showOrder in Realm, keyed by a fresh UUID string.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class FASlug : RealmObject() {
    var slug: String = ""
    var name: String = ""

    @PrimaryKey
    var slugId: String = UUID.randomUUID().toString()
    var showOrder: Int = 0

}
