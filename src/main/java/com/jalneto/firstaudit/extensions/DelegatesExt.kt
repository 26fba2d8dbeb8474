package com.jalneto.firstaudit.extensions

import android.content.Context
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.utility.SharedPreferencesManager
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates: a value set once before it is read, and a value kept in the app's
 * encrypted preferences (the store SharedPreferencesManager writes).
 */
object DelegatesExt {
    fun <T> notNullSingleValue(): ReadWriteProperty<Any?, T> = NotNullSingleValueVar()

    fun <T> preference(context: Context, name: String, default: T): ReadWriteProperty<Any?, T> =
        Preference(context, name, default)
}

/**
 * Reading before the first assignment throws. The Application sets it again whenever the
 * platform re-creates it.
 */
private class NotNullSingleValueVar<T> : ReadWriteProperty<Any?, T> {
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        value ?: throw IllegalStateException("${property.name} not initialized")

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }
}

private class Preference<T>(val context: Context, val name: String, val default: T) : ReadWriteProperty<Any?, T> {
    private val prefs: SharedPreferencesManager by lazy {
        App.sharedPrefs ?: SharedPreferencesManager(context.applicationContext)
    }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = prefs.getValue(name, default) as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = prefs.putValue(name, value)
}
