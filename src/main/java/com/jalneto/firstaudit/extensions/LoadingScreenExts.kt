/*
 * Manages a loading overlay that is inflated from loading_layout into the window's decor root.
 * showLoadingScreen must run first. Each update function looks up R.id.defaultLoadingScreen and
 * does nothing when it is absent. hideLoadingScreen removes the overlay and restores the status
 * bar color from the configuration modules. Every update also resets the status bar to
 * transparentBlack.
 */
package com.jalneto.firstaudit.extensions

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.getConfigurationModules

fun AppCompatActivity.showLoadingScreen(message: String, statusMessage: String = "", progressText: String = "", color: Int, isLoading: Boolean = true) {
    val activity = this
    val layoutInflater = LayoutInflater.from(activity)
    val rootView = window.decorView.rootView as ViewGroup

    // Passing rootView as parent attaches the layout and returns rootView itself, so the lookups
    // below search the whole window tree.
    val view = layoutInflater.inflate(R.layout.loading_layout, rootView)

    view?.apply {
        val progressBar = findViewById<ProgressBar>(R.id.DesignLinearProgressIndicatorLoading)
        val statusTextView = findViewById<TextView>(R.id.textViewStatus)
        val count = findViewById<TextView>(R.id.progressCount)
        val messageTextView = findViewById<TextView>(R.id.loadingMessageTextView)

        // GONE removes the progress bar from layout, leaving only the texts when isLoading is
        // false.
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        progressBar.indeterminateTintList = ColorStateList.valueOf(color)
        statusTextView.text = statusMessage
        count.text = progressText
        messageTextView.text = message
        changStatusBarColor(activity.color(R.color.transparentBlack))
    }
}

fun AppCompatActivity.hideLoadingScreen() {
    val activity = this
    val rootView = activity.window.decorView.rootView as ViewGroup

    val view = activity.findViewById<View>(R.id.defaultLoadingScreen)
    rootView.removeView(view)
    // Restores the configured primary status bar color once the overlay is removed.
    changStatusBarColor(getConfigurationModules().colors.c1)
}

fun AppCompatActivity.loadingScreenChangStatus(statusMessage: String = "") {
    val rootView = this.window.decorView.rootView as ViewGroup

    // The safe call makes this a no-op when no overlay is currently shown.
    rootView.findViewById<View>(R.id.defaultLoadingScreen)?.apply {
        val statusTextView = findViewById<TextView>(R.id.textViewStatus)
        statusTextView.text = statusMessage
        changStatusBarColor(this@loadingScreenChangStatus.color(R.color.transparentBlack))
    }
}

fun AppCompatActivity.loadingScreenChangMessage(message: String = "") {
    val rootView = this.window.decorView.rootView as ViewGroup

    rootView.findViewById<View>(R.id.defaultLoadingScreen)?.apply {
        val messageTextView = findViewById<TextView>(R.id.loadingMessageTextView)
        messageTextView.text = message
        changStatusBarColor(this@loadingScreenChangMessage.color(R.color.transparentBlack))
    }
}

/**
 * The default empty string clears the counter, unlike loadingScreenChangInfo, where null leaves a
 * field untouched.
 */
fun AppCompatActivity.loadingScreenChangProgress(progressText: String = "") {
    val rootView = this.window.decorView.rootView as ViewGroup

    rootView.findViewById<View>(R.id.defaultLoadingScreen)?.apply {
        val count = findViewById<TextView>(R.id.progressCount)
        count.text = progressText
        changStatusBarColor(this@loadingScreenChangProgress.color(R.color.transparentBlack))
    }
}

/**
 * Only non-null arguments overwrite their text views, so a caller can update one field and keep
 * the others.
 */
fun AppCompatActivity.loadingScreenChangInfo(message: String? = null, statusMessage: String?, progressText: String?) {
    val rootView = this.window.decorView.rootView as ViewGroup

    rootView.findViewById<View>(R.id.defaultLoadingScreen)?.apply {
        if (statusMessage != null) {
            findViewById<TextView>(R.id.textViewStatus).text = statusMessage
        }
        if (message != null) {
            findViewById<TextView>(R.id.loadingMessageTextView).text = message
        }
        if (progressText != null) {
            findViewById<TextView>(R.id.progressCount).text = progressText
        }
        changStatusBarColor(this@loadingScreenChangInfo.color(R.color.transparentBlack))
    }
}
