/*
 * Filters a Realm FASlug query in place to rows whose slugId matches the held slug's slugId.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FASlug
import io.realm.RealmQuery

internal class DeleteSlugQuery(private val slug: FASlug) : (RealmQuery<FASlug>) -> Unit {
    override fun invoke(delete: RealmQuery<FASlug>) {
        delete.equalTo("slugId", slug.slugId)
    }
}
