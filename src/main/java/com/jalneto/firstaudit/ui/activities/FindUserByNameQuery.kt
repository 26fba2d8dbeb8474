/*
 * Filters a Realm FAUser query in place to users whose username equals the name given at
 * construction.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAUser
import io.realm.RealmQuery

internal class FindUserByNameQuery(private val userName: String) : (RealmQuery<FAUser>) -> Unit {
    override fun invoke(query: RealmQuery<FAUser>) {
        query.equalTo("username", userName)
    }
}
