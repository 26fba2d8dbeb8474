// Stand-in for org.jetbrains.anko (anko-commons / anko-sdk) view DSL and view properties, written from this app's callers.
package org.jetbrains.anko

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** The context new child views of this ViewManager are created with. */
internal val ViewManager.ankoContext: Context
    get() = when (this) {
        is ViewGroup -> context
        is AnkoViewCollector -> ctx
        else -> throw IllegalStateException("$this is not a ViewGroup or an Anko view container")
    }

/** Adds [view] to this ViewManager, keeping layout params the init block set. */
internal fun <V : View> ViewManager.ankoAdd(view: V): V {
    if (this is ViewGroup) {
        addView(view)
    } else {
        addView(view, view.layoutParams ?: ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    return view
}

/** A vertical LinearLayout, configured by [init] and added to this parent. */
fun ViewManager.verticalLayout(init: LinearLayout.() -> Unit): LinearLayout {
    val layout = LinearLayout(ankoContext)
    layout.orientation = LinearLayout.VERTICAL
    layout.init()
    return ankoAdd(layout)
}

/** An EditText, configured by [init] and added to this parent. */
fun ViewManager.editText(init: EditText.() -> Unit): EditText {
    val view = EditText(ankoContext)
    view.init()
    return ankoAdd(view)
}

/** A TextView, configured by [init] and added to this parent. */
fun ViewManager.textView(init: TextView.() -> Unit): TextView {
    val view = TextView(ankoContext)
    view.init()
    return ankoAdd(view)
}

/** Solid background color. Reading it works only for plain color backgrounds. */
var View.backgroundColor: Int
    get() = when (val bg = background) {
        null -> Color.TRANSPARENT
        is ColorDrawable -> bg.color
        is GradientDrawable -> if (Build.VERSION.SDK_INT >= 24) bg.color?.defaultColor ?: Color.TRANSPARENT
            else throw UnsupportedOperationException("backgroundColor of a GradientDrawable is not readable before API 24")
        else -> throw UnsupportedOperationException("background ${bg.javaClass.name} has no single color")
    }
    set(value) = setBackgroundColor(value)

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) { background = value }

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var TextView.hintTextColor: Int
    get() = currentHintTextColor
    set(value) = setHintTextColor(value)

/** Write-only in practice: an ImageView does not remember which resource its image came from. */
var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("ImageView.imageResource has no getter")
    set(value) = setImageResource(value)
