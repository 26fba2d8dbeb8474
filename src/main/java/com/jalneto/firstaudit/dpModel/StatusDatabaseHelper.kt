/*
 * Turns checkout status data into FACheckoutData rows in Realm, either rebuilding every row from a
 * parsed JSONMapper or replacing the rows of one tour and checklist pair from a JSON string. Both
 * paths build a list of new objects stamped with their list position, then write that list in one
 * Realm transaction. That transaction uses the configuration registered for FACheckoutData, or
 * else the default Realm instance. Each built row is also traced to debugFile. mapStatusFromJson
 * clears every FACheckoutData row first, so running it after updateStatusForId discards that
 * update.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.Gson
import com.jalneto.firstaudit.extensions.debugFile
import com.vicpin.krealmextensions.RealmConfigStore
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.deleteAll
import com.vicpin.krealmextensions.hasPrimaryKey
import com.vicpin.krealmextensions.initPk
import com.vicpin.krealmextensions.isAutoIncrementPK
import com.vicpin.krealmextensions.realm
import com.vicpin.krealmextensions.transaction
import io.realm.Realm
import kotlin.io.appendText
import kotlin.text.toIntOrNull

object StatusDatabaseHelper {
    fun mapStatusFromJson(jsonData: JSONMapper) {
        debugFile.appendText("******************* mapStatusFromJson *******************\n")
        // Clearing runs before any parsing, so an empty tours list leaves the table empty.
        FACheckoutData().deleteAll()
        for (tour in jsonData.tours) {
            val checklistData = arrayListOf<FACheckoutData>()            
            // Each entry of tour.data becomes one row whose index is its position. A tour with a
            // null checklist still walks its data but produces no rows.
            tour.data.forEachIndexed { index, value ->
                tour.checklist?.let { checklist ->
                    val faCheckoutData = FACheckoutData()
                    faCheckoutData.tourDataId = tour.tourDataId
                    faCheckoutData.checklistId = checklist.checklistId
                    faCheckoutData.index = index
                    for (item in value) {
                        // Only the first key and first value of each item are read, and unknown
                        // keys are ignored. When a key repeats, the later item wins. For example,
                        // an "__entry_order" value of "abc" fails toIntOrNull and is stored as -1.
                        val key = item.keys.first()
                        when (key) {
                            "__checkout_username" -> faCheckoutData.checkoutUsername = item.values.first()
                            "__checkout_status" -> faCheckoutData.checkoutStatus = item.values.first()
                            "__checkout_date" -> faCheckoutData.checkoutDate = item.values.first()
                            "__entry_order" -> faCheckoutData.entryOrder = item.values.first().toIntOrNull() ?: -1
                            "__checkout_value" -> faCheckoutData.checkoutValue = item.values.first()
                        }
                    }
                    checklistData.add(faCheckoutData)

                    debugFile.appendText("******************* start faCheckoutData *******************\n")
                    debugFile.appendText("tourDataId:"+faCheckoutData.tourDataId+"\n")
                    debugFile.appendText("checklistId:"+faCheckoutData.checklistId+"\n")
                    debugFile.appendText("checkoutDate:"+faCheckoutData.checkoutDate+"\n")
                    debugFile.appendText("entryOrder:"+faCheckoutData.entryOrder+"\n")
                    debugFile.appendText("checkoutStatus:"+faCheckoutData.checkoutStatus+"\n")
                    debugFile.appendText("checkoutValue:"+faCheckoutData.checkoutValue+"\n")
                    debugFile.appendText("checkoutUsername:"+faCheckoutData.checkoutUsername+"\n")
                    debugFile.appendText("******************* end faCheckoutData *******************\n")

                }
            }
            // Writes happen once per tour, each in its own transaction. If a later tour fails, the
            // rows of earlier tours stay written and the table has already been cleared.
            if (checklistData.size > 0) {
                (RealmConfigStore.fetchConfiguration(FACheckoutData::class.java)?.realm()
                        ?: Realm.getDefaultInstance()).transaction { realm ->

                        if (checklistData.first().isAutoIncrementPK()) {
                            // The auto-increment check looks only at the first element, and initPk
                            // then assigns keys to the whole list.
                            checklistData.initPk(realm)
                        }
                    checklistData.map {
                        // Objects that report a primary key go through copyToRealmOrUpdate, which
                        // overwrites a stored row with the same key. Other objects are inserted as
                        // new rows with copyToRealm.
                        if (it.hasPrimaryKey(realm)) {
                            realm.copyToRealmOrUpdate(it)
                        }
                        else {
                            realm.copyToRealm(it)
                        }
                    }
                }
            }
        }
        debugFile.appendText("******************* End mapStatusFromJson *******************\n")
    }

    /**
     * Returns false only when parsing yields null. Any parsed result, even an empty one, deletes
     * the pair's rows and returns true.
     */
    fun updateStatusForId(tourDataId: Int, checklistId: Int, data: String): Boolean {
        debugFile.appendText("******************* updateStatusForId *******************\n")
        debugFile.appendText("tourDataId: "+tourDataId+"\n")
        debugFile.appendText("checklistId: "+checklistId+"\n")
        debugFile.appendText("data: "+data+"\n")
        // Parsing runs before the delete, so malformed data or a null parse result leaves the
        // pair's rows in place. A null parse result returns false without writing anything.
        val list = Gson().fromJson(data, LiveStatusMapper::class.java) ?: return false
        // This delete runs outside the insert transaction below. A failure while inserting
        // therefore leaves the pair with no rows.
        FACheckoutData().delete {
            equalTo("tourDataId", tourDataId)
            equalTo("checklistId", checklistId)
        }

        val checklistData = arrayListOf<FACheckoutData>()

        // Rows take their values from the parsed entries, not from key names. Each row's index is
        // its position in the parsed list.
        list.forEachIndexed { index, value ->
            val faCheckoutData = FACheckoutData()
            faCheckoutData.tourDataId = tourDataId
            faCheckoutData.checklistId = checklistId
            faCheckoutData.index = index

            faCheckoutData.checkoutDate = value.checkoutDate
            faCheckoutData.entryOrder = value.entryOrder
            faCheckoutData.checkoutStatus = value.checkoutStatus
            faCheckoutData.checkoutValue = value.checkoutValue
            faCheckoutData.checkoutUsername = value.checkoutUsername
            debugFile.appendText("******************* start faCheckoutData *******************\n")
            debugFile.appendText("tourDataId:"+faCheckoutData.tourDataId+"\n")
            debugFile.appendText("checklistId:"+faCheckoutData.checklistId+"\n")
            debugFile.appendText("checkoutDate:"+faCheckoutData.checkoutDate+"\n")
            debugFile.appendText("entryOrder:"+faCheckoutData.entryOrder+"\n")
            debugFile.appendText("checkoutStatus:"+faCheckoutData.checkoutStatus+"\n")
            debugFile.appendText("checkoutValue:"+faCheckoutData.checkoutValue+"\n")
            debugFile.appendText("checkoutUsername:"+faCheckoutData.checkoutUsername+"\n")
            debugFile.appendText("******************* end faCheckoutData *******************\n")
            checklistData.add(faCheckoutData)

        }
        // An empty parsed list skips the transaction, so the pair ends up with no rows at all.
        if (checklistData.size > 0) {
            (RealmConfigStore.fetchConfiguration(FACheckoutData::class.java)?.realm()
                    ?: Realm.getDefaultInstance()).transaction { realm ->

                    if (checklistData.first().isAutoIncrementPK()) {
                        checklistData.initPk(realm)
                    }

                checklistData.map {
                    if (it.hasPrimaryKey(realm)) {
                        realm.copyToRealmOrUpdate(it)
                    }
                    else {
                        realm.copyToRealm(it)
                    }

                }
            }
        }
        debugFile.appendText("******************* end  updateStatusForId *******************\n")

        return true
    }
}
