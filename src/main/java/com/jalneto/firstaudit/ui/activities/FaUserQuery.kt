/*
 * Filters FAUser Realm queries by the username stored in shared preferences under keyUserName,
 * passing an empty-string default.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.sharedPrefs
import io.realm.RealmQuery

object FaUserQuery : (RealmQuery<FAUser>) -> Unit {
    override fun invoke(queryFirst: RealmQuery<FAUser>) {
        queryFirst.equalTo("username", sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String)
    }
}
