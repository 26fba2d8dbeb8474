/*
 * Wraps click handlers so that after one click, further clicks are ignored until a delayed
 * runnable posted on the clicked view re-enables them.
 */
@file:JvmName("DebouncingOnClickListenerKt")

package com.jalneto.firstaudit.utility

import android.view.View

class DebouncingOnClickListener(
    private val intervalMillis: Long,
    private val doClick: (View) -> Unit
) : View.OnClickListener {
    /**
     * The flag lives in the companion, so one click blocks every debounced listener app-wide until
     * ENABLE_AGAIN runs.
     */
    companion object {
        @JvmStatic
        var enabled = true

        private val ENABLE_AGAIN = Runnable { enabled = true }
    }

    override fun onClick(v: View) {
        if (enabled) {
            enabled = false
            v.postDelayed(ENABLE_AGAIN, intervalMillis)
            doClick(v)
        }
    }
}

fun View.setOnCLick(intervalMillis: Long = 0L, doClick: (View) -> Unit) {
    setOnClickListener(DebouncingOnClickListener(intervalMillis, doClick))
}
