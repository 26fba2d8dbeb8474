/*
 * Persists an image record as a Realm object with a local path, a URL, and upload and edit flags.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class FAImage(): RealmObject() {
    @PrimaryKey
    var imageId: String
    open var path: String? = null
    open var imageUrl: String? = null
    open var isUploaded: Boolean = false
    open var isEditable: Boolean = false

    init {
        imageId = UUID.randomUUID().toString()
        imageUrl = ""
        // This overrides the false initializer, so new images start editable; isUploaded stays
        // false and path stays null.
        isEditable = true
    }
}
