/*
 * Filter lambda for Realm queries that keeps only the FAUser whose username matches the name
 * stored in shared preferences.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.sharedPrefs

import io.realm.RealmQuery

/**
 * The preference is read each time the lambda runs, so it follows the currently stored user name.
 */
val checkOutUserQuery: (RealmQuery<FAUser>) -> Unit = { q: RealmQuery<FAUser> ->
    q.equalTo("username", sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String)
}
