@file:JvmName("DebouncingOnClickListenerKt")

package com.jalneto.firstaudit.utility

import android.view.View

/**
 * Even with the default 0 interval, further clicks are blocked until the posted re-enable runs.
 */
fun View.setOnCLick(intervalMillis: Long = 0L, doClick: (View) -> Unit) {
    setOnClickListener(DebouncingOnClickListener(intervalMillis, doClick))
}
