// Stand-in for org.jetbrains.anko (anko-commons) alert dialogs, written from this app's callers.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.LinearLayout

/**
 * Collects the parts of an alert dialog. The setter-style members (setIcon, setTitleResource,
 * setMessageResource, setCancelable) are plain functions because the app calls them by those names.
 */
interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context

    fun setTitle(title: CharSequence)
    fun setTitleResource(titleResource: Int)
    fun setMessage(message: CharSequence)
    fun setMessageResource(messageResource: Int)
    fun setIcon(icon: Drawable)
    fun setCancelable(cancelable: Boolean)
    fun setCustomView(view: View)

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    /** Creates the dialog and shows it. */
    fun show(): D
}

/** [AlertBuilder] on top of the platform android.app.AlertDialog.Builder. */
class AndroidAlertBuilder(override val ctx: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)

    override fun setTitle(title: CharSequence) { builder.setTitle(title) }
    override fun setTitleResource(titleResource: Int) { builder.setTitle(titleResource) }
    override fun setMessage(message: CharSequence) { builder.setMessage(message) }
    override fun setMessageResource(messageResource: Int) { builder.setMessage(messageResource) }
    override fun setIcon(icon: Drawable) { builder.setIcon(icon) }
    override fun setCancelable(cancelable: Boolean) { builder.setCancelable(cancelable) }
    override fun setCustomView(view: View) { builder.setView(view) }

    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}

/** An alert dialog configured by [init]; call show() on the result. */
fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    AndroidAlertBuilder(this).apply(init)

/** An alert dialog with a message and an optional title, further configured by [init]. */
fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> {
    val builder = AndroidAlertBuilder(this)
    if (title != null) builder.setTitle(title)
    builder.setMessage(message)
    if (init != null) builder.init()
    return builder
}

/**
 * Builds the dialog's custom view with the view DSL. One top-level view is used as is; several are
 * stacked in a vertical LinearLayout.
 */
fun AlertBuilder<*>.customView(dsl: ViewManager.() -> Unit) {
    val collector = AnkoViewCollector(ctx)
    collector.dsl()
    val views = collector.views
    when (views.size) {
        0 -> return
        1 -> setCustomView(views[0])
        else -> {
            val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            for (v in views) column.addView(v)
            setCustomView(column)
        }
    }
}

/** A ViewManager that only remembers the top-level views handed to it. */
internal class AnkoViewCollector(val ctx: Context) : ViewManager {
    val views = mutableListOf<View>()

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        if (params != null) view.layoutParams = params
        views.add(view)
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
        view.layoutParams = params
    }

    override fun removeView(view: View) {
        views.remove(view)
    }
}
