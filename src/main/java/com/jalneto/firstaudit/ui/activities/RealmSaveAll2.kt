package com.jalneto.firstaudit.ui.activities

import com.vicpin.krealmextensions.hasPrimaryKey
import com.vicpin.krealmextensions.initPk
import com.vicpin.krealmextensions.isAutoIncrementPK
import io.realm.Realm
import io.realm.RealmModel

class RealmSaveAll2(private val saveAll: Collection<RealmModel>):(Realm)->Unit{
    override fun invoke(realm: Realm){
        // Input must be non-empty. Keys are assigned before any object is copied.
        if (saveAll.first().isAutoIncrementPK())
            saveAll.initPk(realm)
        saveAll.forEach {
            if (it.hasPrimaryKey(realm)) {
                // Upsert, so an existing key updates rather than fails.
                realm.copyToRealmOrUpdate(it)
            }else{
                realm.copyToRealm(it)
            }
        }
    }
}
