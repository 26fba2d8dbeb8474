/*
 * Persists one checkout record as a Realm object: its index and entry order, date, status,
 * username, value, and integer tourDataId and checklistId fields.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class FACheckoutData(): RealmObject() {
    @PrimaryKey
    var checkoutDataID: String
    open var index: Int? = null
    open var entryOrder: Int? = null
    open var checkoutDate: String? = null
    open var checkoutStatus: String? = null
    open var checkoutUsername: String? = null
    open var checkoutValue: String? = null
    open var tourDataId: Int? = null
    open var checklistId: Int? = null

    /**
     * A random UUID becomes the key; every Int field starts at -1 and every String field at empty,
     * so none of them begins null.
     */
    init {
        checkoutDataID = UUID.randomUUID().toString()
        index = -1
        checkoutDate = ""
        checkoutStatus = ""
        checkoutUsername = ""
        checkoutValue = ""
        entryOrder = -1
        tourDataId = -1
        checklistId = -1
    }
}
