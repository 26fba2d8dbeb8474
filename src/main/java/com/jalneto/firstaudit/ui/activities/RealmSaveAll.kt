package com.jalneto.firstaudit.ui.activities

import com.vicpin.krealmextensions.hasPrimaryKey
import com.vicpin.krealmextensions.initPk
import com.vicpin.krealmextensions.isAutoIncrementPK
import io.realm.Realm
import io.realm.RealmModel

class RealmSaveAll(private val saveAll: Collection<RealmModel>):(Realm)->Unit {
    override fun invoke(realm: Realm){
        // Must not be empty, since first() throws. Only the first element's type decides
        // auto-increment. Keys are assigned before any object is copied.
        if (saveAll.first().isAutoIncrementPK())
            saveAll.initPk(realm)
        saveAll.forEach {

                if (it.hasPrimaryKey(realm)) {

                    // Upsert, so an object whose key already exists is updated rather than fails.
                    realm.copyToRealmOrUpdate(it)
                }
                else {

                    realm.copyToRealm(it)
                }


        }
}
}
