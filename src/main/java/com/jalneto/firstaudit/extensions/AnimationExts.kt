package com.jalneto.firstaudit.extensions

import android.view.View
import android.view.animation.TranslateAnimation

/**
 * Slides this view in from the left: it starts width px to the left and moves to its place.
 */
fun View.leftAnimation(width: Int) {
    val animation = TranslateAnimation(-width.toFloat(), 0f, 0f, 0f)
    animation.duration = 300
    startAnimation(animation)
}

/**
 * Slides this view in from the right: it starts width px to the right and moves to its place.
 */
fun View.rightAnimation(width: Int) {
    val animation = TranslateAnimation(width.toFloat(), 0f, 0f, 0f)
    animation.duration = 300
    startAnimation(animation)
}
