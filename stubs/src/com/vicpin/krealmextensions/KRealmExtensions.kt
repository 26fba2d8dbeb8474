// Stand-in for com.vicpin.krealmextensions used by this app, written from the app's callers.
package com.vicpin.krealmextensions

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.Sort
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.util.concurrent.ConcurrentHashMap

/** Marks a model class whose numeric @PrimaryKey is assigned on save (the next free value). */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class AutoIncrementPK

/** Per-model-class Realm configurations; classes without one use the default configuration. */
class RealmConfigStore {
    companion object {
        private val configurations = ConcurrentHashMap<Class<*>, RealmConfiguration>()

        fun <T : RealmModel> init(modelClass: Class<T>, realmCfg: RealmConfiguration) {
            configurations[modelClass] = realmCfg
        }

        fun <T : RealmModel> fetchConfiguration(modelClass: Class<T>): RealmConfiguration? = configurations[modelClass]
    }
}

fun RealmConfiguration.realm(): Realm = Realm.getInstance(this)

/** Runs [action] in a write transaction (joining one already open on this thread), commits, and closes this Realm. */
fun Realm.transaction(action: (Realm) -> Unit) {
    use {
        if (isInTransaction) {
            action(this)
        } else {
            beginTransaction()
            try {
                action(this)
                commitTransaction()
            } catch (t: Throwable) {
                if (isInTransaction) cancelTransaction()
                throw t
            }
        }
    }
}

fun <T : RealmModel> T.isAutoIncrementPK(): Boolean = javaClass.isAnnotationPresent(AutoIncrementPK::class.java)

@Suppress("UNUSED_PARAMETER")
fun <T : RealmModel> T.hasPrimaryKey(realm: Realm): Boolean = primaryKeyField(javaClass) != null

/** Gives each auto-increment object whose key is unset (null or 0) the next key after the largest stored one. */
fun <T : RealmModel> Collection<T>.initPk(realm: Realm) {
    val next = HashMap<Class<*>, Long>()
    for (item in this) {
        if (!item.isAutoIncrementPK()) continue
        val f = primaryKeyField(item.javaClass) ?: continue
        if (((f.get(item) as? Number)?.toLong() ?: 0L) != 0L) continue
        val key = next.getOrPut(item.javaClass) {
            (realm.where(item.javaClass).findAll().mapNotNull { (f.get(it) as? Number)?.toLong() }.maxOrNull() ?: 0L) + 1
        }
        f.set(item, when (f.type) {
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> key.toInt()
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> key
            else -> throw IllegalArgumentException("@AutoIncrementPK needs an Int or Long primary key: ${item.javaClass.simpleName}.${f.name}")
        })
        next[item.javaClass] = key + 1
    }
}

fun <T : RealmModel> T.queryFirst(): T? = read(javaClass) { it.where(javaClass).findFirst() }

fun <T : RealmModel> T.queryFirst(query: RealmQuery<T>.() -> Unit): T? = read(javaClass) { it.where(javaClass).apply(query).findFirst() }

fun <T : RealmModel> T.queryAll(): List<T> = read(javaClass) { ArrayList(it.where(javaClass).findAll()) }

fun <T : RealmModel> T.query(query: RealmQuery<T>.() -> Unit): List<T> = read(javaClass) { ArrayList(it.where(javaClass).apply(query).findAll()) }

fun <T : RealmModel> T.querySorted(fieldName: String, order: Sort, query: RealmQuery<T>.() -> Unit): List<T> =
    read(javaClass) { ArrayList(it.where(javaClass).apply(query).sort(fieldName, order).findAll()) }

/** Stores a copy of this object (and what it links to): replaces the stored one with the same key, or adds it. */
fun <T : RealmModel> T.save() {
    realmFor(javaClass).transaction { realm ->
        if (isAutoIncrementPK()) listOf(this).initPk(realm)
        store(realm, this)
    }
}

fun <T : RealmModel> T.createOrUpdate() {
    realmFor(javaClass).transaction { realm -> store(realm, this) }
}

/** Saves every element in one transaction. */
fun <T : RealmModel> Collection<T>.saveAll() {
    if (isEmpty()) return
    realmFor(first().javaClass).transaction { realm ->
        if (first().isAutoIncrementPK()) initPk(realm)
        forEach { store(realm, it) }
    }
}

fun <T : RealmModel> T.delete(query: RealmQuery<T>.() -> Unit) {
    realmFor(javaClass).transaction { it.where(javaClass).apply(query).findAll().deleteAllFromRealm() }
}

fun <T : RealmModel> T.deleteAll() {
    realmFor(javaClass).transaction { it.delete(javaClass) }
}

private fun <T : RealmModel> store(realm: Realm, obj: T) {
    if (obj.hasPrimaryKey(realm)) realm.copyToRealmOrUpdate(obj) else realm.copyToRealm(obj)
}

private fun realmFor(modelClass: Class<out RealmModel>): Realm =
    RealmConfigStore.fetchConfiguration(modelClass)?.realm() ?: Realm.getDefaultInstance()

private fun <R> read(modelClass: Class<out RealmModel>, block: (Realm) -> R): R = realmFor(modelClass).use(block)

private val primaryKeys = ConcurrentHashMap<Class<*>, Field>()

private fun primaryKeyField(cls: Class<*>): Field? = primaryKeys[cls] ?: generateSequence(cls) { it.superclass }
    .flatMap { it.declaredFields.asSequence() }
    .firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
    ?.also { it.isAccessible = true; primaryKeys[cls] = it }
