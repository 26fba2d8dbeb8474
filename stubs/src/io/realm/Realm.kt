// Stand-in for Realm Java (io.realm) used by this app, written from the app's callers: a process-wide in-memory object store.
package io.realm

import android.content.Context
import android.os.Looper
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.WildcardType
import java.util.Date
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

/** Marker for persistable classes. */
interface RealmModel

/** Base class of the app's model classes. */
abstract class RealmObject : RealmModel

/** A list field of a model: of other model objects or of plain values (String, numbers, ...). */
open class RealmList<E> : ArrayList<E>()

/** A read-only result list; its elements are unmanaged copies of the stored objects. */
class RealmResults<E> internal constructor(
    private val realm: Realm?,
    private val refs: List<Ref>,
    private val items: List<E>
) : AbstractList<E>() {
    override val size: Int get() = items.size
    override fun get(index: Int): E = items[index]

    /** Deletes the stored rows behind these results; returns whether there was any. Needs a write transaction. */
    fun deleteAllFromRealm(): Boolean {
        val r = realm ?: throw IllegalStateException("These results are not backed by a Realm")
        r.checkInTransaction()
        refs.groupBy { it.cls }.forEach { (cls, rs) -> Store.delete(cls, rs.map { it.key }) }
        return refs.isNotEmpty()
    }
}

enum class Sort { ASCENDING, DESCENDING }

/** Settings for opening the store; every configuration reaches the same process-wide store. */
class RealmConfiguration private constructor(
    val schemaVersion: Long,
    val migration: RealmMigration?,
    val isAllowWritesOnUiThread: Boolean
) {
    class Builder {
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null
        private var allowWritesOnUiThread = false
        fun schemaVersion(schemaVersion: Long): Builder = apply {
            require(schemaVersion >= 0) { "Realm schema version numbers must be 0 (zero) or higher. Yours was: $schemaVersion" }
            this.schemaVersion = schemaVersion
        }
        fun migration(migration: RealmMigration): Builder = apply { this.migration = migration }
        fun allowWritesOnUiThread(allowWritesOnUiThread: Boolean): Builder = apply { this.allowWritesOnUiThread = allowWritesOnUiThread }
        fun build(): RealmConfiguration = RealmConfiguration(schemaVersion, migration, allowWritesOnUiThread)
    }
}

/**
 * A handle on the store. Writes need a write transaction (one at a time, process-wide); reads on the
 * thread that holds it see its uncommitted writes, other threads see the last commit.
 * The store starts empty in each process, so there is never an older schema and the migration never runs.
 */
class Realm private constructor(val configuration: RealmConfiguration) : Closeable {
    @Volatile
    private var closed = false

    val isInTransaction: Boolean get() = Store.inTransaction()

    override fun close() { closed = true }

    fun beginTransaction() {
        checkOpen()
        if (!configuration.isAllowWritesOnUiThread && Looper.getMainLooper()?.thread === Thread.currentThread())
            throw IllegalStateException("Running transactions on the UI thread has been disabled. Enable allowWritesOnUiThread in the RealmConfiguration.")
        Store.begin()
    }

    fun commitTransaction() { checkOpen(); Store.commit() }

    fun cancelTransaction() { checkOpen(); Store.cancel() }

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> { checkOpen(); return RealmQuery(this, clazz) }

    /** Stores a copy of [obj] and of everything it links to; fails if a primary key is already taken. */
    fun <E : RealmModel> copyToRealm(obj: E): E { checkInTransaction(); Writer(update = false).put(obj); return obj }

    /** Stores a copy of [obj] and of everything it links to, replacing the rows with the same primary keys. */
    fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E {
        checkInTransaction()
        requireNotNull(Meta.of(obj.javaClass).pk) { "A RealmObject with no @PrimaryKey cannot be updated: ${obj.javaClass}" }
        Writer(update = true).put(obj)
        return obj
    }

    /** Deletes every stored object of [clazz]. */
    fun delete(clazz: Class<out RealmModel>) {
        checkInTransaction()
        Store.delete(clazz, Store.view()[clazz]?.keys?.toList() ?: emptyList())
    }

    internal fun checkOpen() { check(!closed) { "This Realm instance has already been closed, making it unusable." } }

    internal fun checkInTransaction() {
        checkOpen()
        check(Store.inTransaction()) { "Cannot modify managed objects outside of a write transaction." }
    }

    companion object {
        @Volatile
        private var defaultConfiguration: RealmConfiguration? = null

        private var initializedFor: Any? = null

        /** The store belongs to the application: a new application context (e.g. each Robolectric test) starts empty. */
        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            val app = context.applicationContext ?: context
            if (initializedFor != null && initializedFor !== app) Store.clear()
            initializedFor = app
            if (defaultConfiguration == null) defaultConfiguration = RealmConfiguration.Builder().build()
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) { defaultConfiguration = configuration }

        @JvmStatic
        fun getDefaultInstance(): Realm = getInstance(
            defaultConfiguration ?: throw IllegalStateException("Call `Realm.init(Context)` before calling this method."))

        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): Realm = Realm(configuration)
    }
}

/** A filter over one class table; conditions are ANDed. Field names may be dotted paths through links and lists. */
class RealmQuery<E> internal constructor(private val realm: Realm, private val clazz: Class<E>) {
    private val conditions = ArrayList<(Map<Class<*>, Table>, Row) -> Boolean>()
    private var sortPath: List<Prop>? = null
    private var sortOrder = Sort.ASCENDING

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = compare(fieldName, value, equal = true)
    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> = compare(fieldName, value, equal = true)
    fun equalTo(fieldName: String, value: Boolean?): RealmQuery<E> = compare(fieldName, value, equal = true)
    fun notEqualTo(fieldName: String, value: String?): RealmQuery<E> = compare(fieldName, value, equal = false)
    fun notEqualTo(fieldName: String, value: Boolean?): RealmQuery<E> = compare(fieldName, value, equal = false)

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> = apply {
        sortPath = resolve(fieldName)
        this.sortOrder = sortOrder
    }

    fun findAll(): RealmResults<E> {
        val (tables, refs) = matches()
        val reader = Reader(realm, tables)
        return RealmResults(realm, refs, refs.map { clazz.cast(reader.get(it)) })
    }

    fun findFirst(): E? {
        val (tables, refs) = matches()
        return refs.firstOrNull()?.let { clazz.cast(Reader(realm, tables).get(it)) }
    }

    private fun matches(): Pair<Map<Class<*>, Table>, List<Ref>> {
        realm.checkOpen()
        val tables = Store.view()
        var rows = (tables[clazz] ?: emptyMap<Any?, Row>()).entries.filter { e -> conditions.all { it(tables, e.value) } }
        sortPath?.let { path ->
            val cmp = Comparator<Map.Entry<Any?, Row>> { a, b ->
                compareValues(sortKey(values(tables, a.value, path).firstOrNull()), sortKey(values(tables, b.value, path).firstOrNull()))
            }
            rows = rows.sortedWith(if (sortOrder == Sort.ASCENDING) cmp else cmp.reversed())
        }
        return tables to rows.map { Ref(clazz, it.key) }
    }

    private fun compare(fieldName: String, value: Any?, equal: Boolean): RealmQuery<E> = apply {
        val path = resolve(fieldName)
        val last = path.last()
        require(last.kind == Kind.VALUE) { "Field '$fieldName' is not a value field and cannot be compared." }
        require(value == null || category(last.field.type) == category(value.javaClass)) {
            "Field '$fieldName': type mismatch. Was ${category(last.field.type)}, expected ${category(value!!.javaClass)}."
        }
        conditions.add { tables, row ->
            values(tables, row, path).any { same(it, value) == equal }
        }
    }

    /** Resolves "a.b.c" to the props along the way; every step but the last must be a link or a list of objects. */
    private fun resolve(fieldName: String): List<Prop> {
        var cls: Class<*> = clazz
        val parts = fieldName.split('.')
        return parts.mapIndexed { i, name ->
            val prop = Meta.of(cls).props[name]
                ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${cls.simpleName}'.")
            if (i < parts.size - 1) {
                require(prop.kind == Kind.LINK || prop.kind == Kind.LIST) { "Invalid query: field '$name' in class '${cls.simpleName}' is not a link." }
                cls = prop.target!!
            }
            prop
        }
    }

    /** The stored values at the end of [path], following every element of lists on the way. */
    private fun values(tables: Map<Class<*>, Table>, row: Row, path: List<Prop>): List<Any?> {
        var rows = listOf(row)
        for (p in path.dropLast(1)) {
            val refs = rows.flatMap { r ->
                when (val v = r[p.name]) { is Ref -> listOf(v); is List<*> -> v.filterIsInstance<Ref>(); else -> emptyList() }
            }
            rows = refs.mapNotNull { tables[it.cls]?.get(it.key) }
        }
        return rows.map { it[path.last().name] }
    }

    private fun same(a: Any?, b: Any?): Boolean = when {
        a == null || b == null -> a == b
        a is Number && b is Number ->
            if (isIntegral(a) && isIntegral(b)) a.toLong() == b.toLong() else a.toDouble() == b.toDouble()
        else -> a == b
    }

    private fun isIntegral(n: Number) = n is Int || n is Long || n is Short || n is Byte

    @Suppress("UNCHECKED_CAST")
    private fun sortKey(v: Any?): Comparable<Any>? = when (v) {
        null -> null
        is Number -> (if (isIntegral(v)) v.toLong().toDouble() else v.toDouble()) as Comparable<Any>
        is Comparable<*> -> v as Comparable<Any>
        else -> throw IllegalArgumentException("Field of type ${v.javaClass.simpleName} cannot be sorted.")
    }

    private fun category(c: Class<*>): String = when (c) {
        String::class.java -> "String"
        Int::class.javaPrimitiveType, Int::class.javaObjectType, Long::class.javaPrimitiveType, Long::class.javaObjectType,
        Short::class.javaPrimitiveType, Short::class.javaObjectType, Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> "integer"
        Float::class.javaPrimitiveType, Float::class.javaObjectType, Double::class.javaPrimitiveType, Double::class.javaObjectType -> "floating point"
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> "Boolean"
        else -> c.simpleName
    }
}

// ---------------------------------------------------------------------------------------------
// The store: one table per model class, rows keyed by primary key (or by a fresh row id when the
// class has none). A row maps field names to stored values: plain values (copied), a Ref for a
// link, a list of Refs for a list of objects, a copied list for a list of plain values.

internal typealias Row = Map<String, Any?>
internal typealias Table = LinkedHashMap<Any?, Row>

internal data class Ref(val cls: Class<*>, val key: Any?)

/** Key of a row of a class without @PrimaryKey: equal only to itself. */
internal class RowId

internal enum class Kind { VALUE, LINK, LIST, VALUE_LIST, BACKLINK }

internal class Prop(val field: Field, val kind: Kind, val target: Class<*>?, val linkField: String?) {
    val name: String get() = this.field.name
}

/** The persisted fields of a model class, found by reflection on its (and its superclasses') declared fields. */
internal class Meta private constructor(private val cls: Class<*>) {
    val props = LinkedHashMap<String, Prop>()
    val pk: Prop?

    init {
        var c: Class<*>? = cls
        while (c != null && c != RealmObject::class.java && c != Any::class.java) {
            for (f in c.declaredFields) {
                if (Modifier.isStatic(f.modifiers) || Modifier.isTransient(f.modifiers) || f.isSynthetic || f.name in props) continue
                f.isAccessible = true
                val prop = when {
                    f.isAnnotationPresent(LinkingObjects::class.java) ->
                        Prop(f, Kind.BACKLINK, elementType(f), f.getAnnotation(LinkingObjects::class.java).value)
                    RealmList::class.java.isAssignableFrom(f.type) -> elementType(f).let {
                        Prop(f, if (RealmModel::class.java.isAssignableFrom(it)) Kind.LIST else Kind.VALUE_LIST, it, null)
                    }
                    RealmModel::class.java.isAssignableFrom(f.type) -> Prop(f, Kind.LINK, f.type, null)
                    RealmResults::class.java.isAssignableFrom(f.type) -> continue
                    else -> Prop(f, Kind.VALUE, null, null)
                }
                props[f.name] = prop
            }
            c = c.superclass
        }
        val keys = props.values.filter { it.field.isAnnotationPresent(PrimaryKey::class.java) }
        require(keys.size <= 1) { "${cls.simpleName} has more than one @PrimaryKey" }
        pk = keys.firstOrNull()?.also { require(it.kind == Kind.VALUE) { "@PrimaryKey ${it.name} must be a value field" } }
    }

    fun newInstance(): Any = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    private fun elementType(f: Field): Class<*> {
        var t = (f.genericType as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
        if (t is WildcardType) t = t.upperBounds.firstOrNull()
        return t as? Class<*> ?: throw IllegalArgumentException("Cannot tell the element type of ${cls.simpleName}.${f.name}")
    }

    companion object {
        private val cache = ConcurrentHashMap<Class<*>, Meta>()
        fun of(cls: Class<*>): Meta = cache.getOrPut(cls) { Meta(cls) }
    }
}

internal fun copyValue(v: Any?): Any? = when (v) {
    is Date -> Date(v.time)
    is ByteArray -> v.copyOf()
    else -> v
}

internal object Store {
    /** The committed state; never mutated once published, so readers need no lock. */
    @Volatile
    private var committed: Map<Class<*>, Table> = emptyMap()
    private val writeLock = ReentrantLock()
    @Volatile
    private var owner: Thread? = null
    private var working: HashMap<Class<*>, Table>? = null
    private val copiedTables = HashSet<Class<*>>()

    fun inTransaction() = owner === Thread.currentThread()

    /** What the calling thread sees: its own open transaction, or the last commit. */
    fun view(): Map<Class<*>, Table> = if (inTransaction()) working!! else committed

    fun begin() {
        check(!inTransaction()) { "The Realm is already in a write transaction." }
        writeLock.lock()
        working = HashMap(committed)
        copiedTables.clear()
        owner = Thread.currentThread()
    }

    fun commit() {
        check(inTransaction()) { "Changes cannot be committed, the Realm is not in a write transaction." }
        committed = working!!
        end()
    }

    fun cancel() {
        check(inTransaction()) { "The Realm is not in a write transaction." }
        end()
    }

    fun clear() {
        check(!inTransaction()) { "Cannot reset the store inside a write transaction." }
        writeLock.lock()
        try { committed = emptyMap() } finally { writeLock.unlock() }
    }

    private fun end() {
        working = null
        owner = null
        writeLock.unlock()
    }

    /** The table of [cls] in the open transaction, copied from the committed one on first write. */
    fun table(cls: Class<*>): Table {
        val w = working!!
        if (copiedTables.add(cls)) w[cls] = LinkedHashMap(w[cls] ?: emptyMap<Any?, Row>())
        return w[cls]!!
    }

    /** Removes rows, and drops links and list entries that point at them (deleting does not cascade). */
    fun delete(cls: Class<*>, keys: Collection<Any?>) {
        if (keys.isEmpty()) return
        val gone = keys.map { Ref(cls, it) }.toHashSet()
        val table = table(cls)
        keys.forEach { table.remove(it) }
        for (c in working!!.keys.toList()) {
            val props = Meta.of(c).props.values.filter { (it.kind == Kind.LINK || it.kind == Kind.LIST) && it.target!!.isAssignableFrom(cls) }
            if (props.isEmpty()) continue
            val changed = working!![c]!!.entries.mapNotNull { (key, row) ->
                val fixed = HashMap(row)
                for (p in props) when (val v = row[p.name]) {
                    is Ref -> if (v in gone) fixed[p.name] = null
                    is List<*> -> if (v.any { it in gone }) fixed[p.name] = v.filter { it !in gone }
                }
                if (fixed != row) key to fixed else null
            }
            if (changed.isNotEmpty()) table(c).let { t -> changed.forEach { (k, r) -> t[k] = r } }
        }
    }
}

/** Saves an object graph: each model object goes to its own class table, each only once per save. */
internal class Writer(private val update: Boolean) {
    private val seen = IdentityHashMap<Any, Ref>()

    fun put(obj: RealmModel): Ref {
        seen[obj]?.let { return it }
        val meta = Meta.of(obj.javaClass)
        val key = if (meta.pk != null) meta.pk.field.get(obj) else RowId()
        val ref = Ref(obj.javaClass, key)
        seen[obj] = ref
        val table = Store.table(obj.javaClass)
        if (!update && meta.pk != null && table.containsKey(key))
            throw IllegalArgumentException("Primary key value already exists: $key in ${obj.javaClass.simpleName}")
        val row = LinkedHashMap<String, Any?>()
        for (p in meta.props.values) {
            val v = p.field.get(obj)
            row[p.name] = when (p.kind) {
                Kind.VALUE -> copyValue(v)
                Kind.LINK -> (v as RealmModel?)?.let { put(it) }
                Kind.LIST -> (v as List<*>?).orEmpty().filterNotNull().map { put(it as RealmModel) }
                Kind.VALUE_LIST -> (v as List<*>?).orEmpty().map(::copyValue)
                Kind.BACKLINK -> continue
            }
        }
        table[key] = row
        return ref
    }
}

/** Rebuilds unmanaged objects from rows; an object reached twice in one read is the same instance. */
internal class Reader(private val realm: Realm?, private val tables: Map<Class<*>, Table>) {
    private val built = HashMap<Ref, Any>()

    fun get(ref: Ref): Any? {
        built[ref]?.let { return it }
        val row = tables[ref.cls]?.get(ref.key) ?: return null
        val meta = Meta.of(ref.cls)
        val obj = meta.newInstance()
        built[ref] = obj
        for (p in meta.props.values) {
            val v = row[p.name]
            p.field.set(obj, when (p.kind) {
                Kind.VALUE -> copyValue(v)
                Kind.LINK -> (v as Ref?)?.let { get(it) }
                Kind.LIST -> RealmList<Any>().apply { (v as List<*>).forEach { r -> get(r as Ref)?.let { add(it) } } }
                Kind.VALUE_LIST -> RealmList<Any?>().apply { (v as List<*>).forEach { add(copyValue(it)) } }
                Kind.BACKLINK -> backlinks(ref, p)
            })
        }
        return obj
    }

    /** The objects of the linking class whose named link is, or whose named list contains, [ref]. */
    private fun backlinks(ref: Ref, p: Prop): RealmResults<Any?> {
        val source = Meta.of(p.target!!).props[p.linkField]
        require(source != null && (source.kind == Kind.LINK || source.kind == Kind.LIST)) {
            "@LinkingObjects(\"${p.linkField}\") on ${p.name}: no such link in ${p.target.simpleName}"
        }
        val refs = (tables[p.target] ?: emptyMap<Any?, Row>()).entries
            .filter { (_, row) -> when (val v = row[source.name]) { is Ref -> v == ref; is List<*> -> ref in v; else -> false } }
            .map { Ref(p.target, it.key) }
        return RealmResults(realm, refs, refs.map { get(it) })
    }
}
