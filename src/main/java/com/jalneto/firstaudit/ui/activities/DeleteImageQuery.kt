/*
 * Filters a Realm FAImage query in place to rows whose imageId matches the held image's imageId.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAImage
import io.realm.RealmQuery

internal class DeleteImageQuery(private val image: FAImage) : (RealmQuery<FAImage>) -> Unit {
    override fun invoke(delete: RealmQuery<FAImage>) {
        delete.equalTo("imageId", image.imageId)
    }
}
