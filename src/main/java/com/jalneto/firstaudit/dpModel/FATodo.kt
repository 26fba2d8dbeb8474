/*
 * Realm-persisted record whose constructor parameters all have defaults, so Kotlin generates the
 * no-argument constructor Realm needs; the id is a fresh random UUID per instance, and all three
 * dates default to construction time.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

open class FATodo(@PrimaryKey var id: String = UUID.randomUUID().toString(),
                  var todoId: String = "",
                  var description: String = "",
                  var station: String = "",
                  var username: String = "",
                  var tourId: Int = -1,
                  var state: Int = 0,
                  var isDeleted: Boolean = false,
                  var todoAt: Date = Date(),
                  var period: Int = -1,
                  var createdAt: Date = Date(),
                  var editAt: Date = Date(),
                  open var todoAssignments: RealmList<FAAssignment>? = RealmList<FAAssignment>()) :
        RealmObject()
