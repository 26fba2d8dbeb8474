// Stand-in for org.jetbrains.anko (anko-commons) intent helpers, written from this app's callers.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/** Starts activity [T] with the given extras. */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    startActivity(ankoActivityIntent(this, T::class.java, params))
}

/** Starts activity [T] for a result with the given extras. */
inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    startActivityForResult(ankoActivityIntent(this, T::class.java, params), requestCode)
}

/** An explicit intent for [T] carrying the given extras. */
inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
    ankoIntent(this, T::class.java, params)

@PublishedApi
internal fun ankoIntent(context: Context, target: Class<*>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = Intent(context, target)
    for ((key, value) in params) putAnkoExtra(intent, key, value)
    return intent
}

/**
 * Like [ankoIntent]; when started from a context that is not an activity (Application, Service)
 * the intent gets FLAG_ACTIVITY_NEW_TASK, which Android requires there.
 */
@PublishedApi
internal fun ankoActivityIntent(context: Context, target: Class<*>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = ankoIntent(context, target, params)
    // Unlike anko-commons, whose startActivity passes the intent on without adding flags, this
    // stub adds FLAG_ACTIVITY_NEW_TASK whenever unwrapping ContextWrapper base contexts finds no
    // Activity, as when starting from an Application or a Service.
    if (findActivity(context) == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return intent
}

private fun findActivity(context: Context): Activity? {
    var c: Context? = context
    while (c != null) {
        if (c is Activity) return c
        c = (c as? ContextWrapper)?.baseContext
    }
    return null
}

@Suppress("UNCHECKED_CAST")
private fun putAnkoExtra(intent: Intent, key: String, value: Any?) {
    when (value) {
        null -> intent.putExtra(key, null as Serializable?)
        is Int -> intent.putExtra(key, value)
        is Long -> intent.putExtra(key, value)
        is Boolean -> intent.putExtra(key, value)
        is Double -> intent.putExtra(key, value)
        is Float -> intent.putExtra(key, value)
        is Short -> intent.putExtra(key, value)
        is Byte -> intent.putExtra(key, value)
        is Char -> intent.putExtra(key, value)
        is String -> intent.putExtra(key, value)
        is CharSequence -> intent.putExtra(key, value)
        is Bundle -> intent.putExtra(key, value)
        is Parcelable -> intent.putExtra(key, value)
        is IntArray -> intent.putExtra(key, value)
        is LongArray -> intent.putExtra(key, value)
        is BooleanArray -> intent.putExtra(key, value)
        is DoubleArray -> intent.putExtra(key, value)
        is FloatArray -> intent.putExtra(key, value)
        is ShortArray -> intent.putExtra(key, value)
        is ByteArray -> intent.putExtra(key, value)
        is CharArray -> intent.putExtra(key, value)
        is Array<*> -> {
            val component = value.javaClass.componentType
            when {
                component == String::class.java -> intent.putExtra(key, value as Array<String?>)
                Parcelable::class.java.isAssignableFrom(component!!) -> intent.putExtra(key, value as Array<Parcelable?>)
                CharSequence::class.java.isAssignableFrom(component) -> intent.putExtra(key, value as Array<CharSequence?>)
                else -> intent.putExtra(key, value as Serializable)
            }
        }
        is Serializable -> intent.putExtra(key, value)
        else -> throw IllegalArgumentException("Intent extra '$key' has unsupported type ${value.javaClass.name}")
    }
}
