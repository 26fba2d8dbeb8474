// Stand-in for Realm Java (io.realm) schema/migration API used by this app, written from the app's callers.
package io.realm

import java.util.Date

/** Upgrades a store written at [oldVersion] to [newVersion]. The in-memory store never has an older version. */
interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

/** A schema-level view of a store, handed to a migration. */
class DynamicRealm(val schema: RealmSchema = RealmSchema())

/** The classes of a store, by name. */
class RealmSchema {
    /**
     * Classes, and through them their objects, live only in this map in memory; unlike Realm,
     * where schema changes rewrite the Realm file, nothing here is read from or written to disk.
     */
    private val classes = LinkedHashMap<String, RealmObjectSchema>()

    fun get(className: String): RealmObjectSchema? = classes[className]

    fun create(className: String): RealmObjectSchema {
        require(className.isNotEmpty() && className !in classes) { "Class already exists or has an empty name: '$className'" }
        return RealmObjectSchema(className).also { classes[className] = it }
    }
}

/** One object of a class, seen through its schema: fields by name. */
class DynamicRealmObject internal constructor(private val schema: RealmObjectSchema) {
    internal val values = LinkedHashMap<String, Any?>()

    /**
     * Only these three setters exist here, and no getters; Realm's DynamicRealmObject has getters
     * and setters for every field type, such as getString or setInt.
     */
    fun setBoolean(fieldName: String, value: Boolean) = set(fieldName, value, Boolean::class.javaObjectType)
    fun setString(fieldName: String, value: String?) = set(fieldName, value, String::class.java)
    fun setLong(fieldName: String, value: Long) = set(fieldName, value, Long::class.javaObjectType)

    private fun set(fieldName: String, value: Any?, type: Class<*>) {
        val def = schema.field(fieldName)
        val stored: Any? = when {
            value == null -> { require(def.nullable) { "Field '$fieldName' is required and cannot be null" }; null }
            def.type == type -> value
            // Integer columns of any width take a Long.
            type == Long::class.javaObjectType && def.type in RealmObjectSchema.INTEGERS -> value
            else -> throw IllegalArgumentException("Field '$fieldName' is not of type ${type.simpleName}")
        }
        values[fieldName] = stored
    }
}

/** The fields of one class: name, value type (boxed), nullability, list/link kind; plus its objects. */
class RealmObjectSchema internal constructor(val className: String) {
    fun interface Function {
        fun apply(obj: DynamicRealmObject)
    }

    internal class FieldDef(var type: Class<*>, var nullable: Boolean, val isList: Boolean = false, val linkTo: RealmObjectSchema? = null)

    private val fields = LinkedHashMap<String, FieldDef>()
    private val objects = ArrayList<DynamicRealmObject>()
    private var primaryKey: String? = null

    internal fun field(name: String): FieldDef =
        fields[name] ?: throw IllegalArgumentException("Field name doesn't exist on object '$className': $name")

    /** Adds a value field; a primitive class makes it required, a boxed class or String nullable. */
    fun addField(fieldName: String, fieldType: Class<*>?): RealmObjectSchema = apply {
        // Unlike Realm's addField, this takes no FieldAttribute arguments, so a field cannot be
        // made required, indexed or a primary key as it is added; setRequired and addPrimaryKey do
        // that afterwards.
        requireNotNull(fieldType) { "Non-null 'fieldType' required." }
        val boxed = BOXED[fieldType] ?: fieldType
        require(boxed in VALUE_TYPES) { "Realm doesn't support this field type: $fieldName(${fieldType.name})" }
        addDef(fieldName, FieldDef(boxed, nullable = !fieldType.isPrimitive))
    }

    fun addRealmObjectField(fieldName: String, objectSchema: RealmObjectSchema): RealmObjectSchema = apply {
        addDef(fieldName, FieldDef(RealmModel::class.java, nullable = true, linkTo = objectSchema))
    }

    fun addRealmListField(fieldName: String, fieldType: Class<*>): RealmObjectSchema = apply {
        val boxed = BOXED[fieldType] ?: fieldType
        require(boxed in VALUE_TYPES) { "Realm doesn't support primitive lists of this type: ${fieldType.name}" }
        addDef(fieldName, FieldDef(boxed, nullable = !fieldType.isPrimitive, isList = true))
    }

    fun addRealmListField(fieldName: String, objectSchema: RealmObjectSchema): RealmObjectSchema = apply {
        addDef(fieldName, FieldDef(RealmModel::class.java, nullable = false, isList = true, linkTo = objectSchema))
    }

    fun removeField(fieldName: String): RealmObjectSchema = apply {
        field(fieldName)
        fields.remove(fieldName)
        if (primaryKey == fieldName) primaryKey = null
        objects.forEach { it.values.remove(fieldName) }
    }

    fun renameField(currentFieldName: String, newFieldName: String): RealmObjectSchema = apply {
        field(currentFieldName)
        require(newFieldName !in fields) { "Field '$newFieldName' already exists in '$className'" }
        val renamed = LinkedHashMap<String, FieldDef>()
        fields.forEach { (n, d) -> renamed[if (n == currentFieldName) newFieldName else n] = d }
        fields.clear(); fields.putAll(renamed)
        if (primaryKey == currentFieldName) primaryKey = newFieldName
        objects.forEach { it.values[newFieldName] = it.values.remove(currentFieldName) }
    }

    /** A required field can no longer hold null: existing nulls become the type's default value. */
    fun setRequired(fieldName: String, required: Boolean): RealmObjectSchema = setNullable(fieldName, !required)

    fun setNullable(fieldName: String, nullable: Boolean): RealmObjectSchema = apply {
        val def = field(fieldName)
        require(def.linkTo == null) { "Field '$fieldName' is a link; its nullability cannot be changed" }
        def.nullable = nullable
        if (!nullable && !def.isList) objects.forEach { if (it.values[fieldName] == null) it.values[fieldName] = defaultOf(def) }
    }

    fun addPrimaryKey(fieldName: String): RealmObjectSchema = apply {
        val def = field(fieldName)
        check(primaryKey == null) { "A primary key is already defined in '$className': $primaryKey" }
        require(!def.isList && (def.type == String::class.java || def.type in INTEGERS)) { "Field '$fieldName' cannot be a primary key" }
        val keys = objects.map { it.values[fieldName] }
        require(keys.toSet().size == keys.size) { "Field '$fieldName' holds duplicate values and cannot be a primary key" }
        primaryKey = fieldName
    }

    /** Adds an object with every field at its default (null, or the type's zero value for required fields). */
    internal fun newObject(): DynamicRealmObject = DynamicRealmObject(this).also { o ->
        fields.forEach { (n, d) -> o.values[n] = if (d.isList) ArrayList<Any?>() else if (d.nullable) null else defaultOf(d) }
        objects.add(o)
    }

    /** Runs [function] on every object of this class. */
    fun transform(function: Function): RealmObjectSchema = apply { objects.toList().forEach { function.apply(it) } }

    private fun addDef(fieldName: String, def: FieldDef) {
        require(fieldName.isNotEmpty() && fieldName !in fields) { "Field already exists in '$className': $fieldName" }
        fields[fieldName] = def
        objects.forEach { it.values[fieldName] = if (def.isList) ArrayList<Any?>() else if (def.nullable) null else defaultOf(def) }
    }

    private fun defaultOf(def: FieldDef): Any? = when (def.type) {
        String::class.java -> ""
        Boolean::class.javaObjectType -> false
        Date::class.java -> Date(0)
        ByteArray::class.java -> ByteArray(0)
        Float::class.javaObjectType -> 0f
        Double::class.javaObjectType -> 0.0
        Long::class.javaObjectType -> 0L
        Short::class.javaObjectType -> 0.toShort()
        Byte::class.javaObjectType -> 0.toByte()
        else -> 0
    }

    internal companion object {
        val BOXED: Map<Class<*>?, Class<*>> = listOf(Int::class, Long::class, Short::class, Byte::class, Float::class, Double::class, Boolean::class)
            .associate { it.javaPrimitiveType to it.javaObjectType }
        val INTEGERS = setOf(Int::class.javaObjectType, Long::class.javaObjectType, Short::class.javaObjectType, Byte::class.javaObjectType)
        val VALUE_TYPES = INTEGERS + setOf(Float::class.javaObjectType, Double::class.javaObjectType, Boolean::class.javaObjectType,
            String::class.java, Date::class.java, ByteArray::class.java)
    }
}
