/*
 * Content view of the question bar: it inflates custom_snackbar_view into itself and gives the bar
 * its own animations. On entry, the inner content scales from 0 to full size with an overshoot
 * over a fixed 500 ms, ignoring the delay and duration the bar passes. The exit set has no
 * animators, so the content itself does not animate out.
 */
package com.jalneto.firstaudit.questionsSnackbar

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.snackbar.ContentViewCallback
import com.jalneto.firstaudit.R

class QuestionSnackBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(
    context, attrs, defStyleAttr), ContentViewCallback {

    init {
        View.inflate(context, R.layout.custom_snackbar_view, this)

        // Disable clipping to padding so the content can draw outside of its bounds
        clipToPadding = false
    }

    /**
     * This initializer runs after init, so the inflated child already exists. If it moved above
     * init, findViewById would find nothing.
     */
    private var contentLayout: ConstraintLayout = findViewById(R.id.content)

    override fun animateContentIn(delay: Int, duration: Int) {
        val scaleX = ObjectAnimator.ofFloat(contentLayout, View.SCALE_X, 0f, 1f)
        val scaleY = ObjectAnimator.ofFloat(contentLayout, View.SCALE_Y, 0f, 1f)

        AnimatorSet().apply {
            interpolator = OvershootInterpolator()
            setDuration(500)
            playTogether(scaleX, scaleY)
        }.start()
    }

    override fun animateContentOut(delay: Int, duration: Int) {
        AnimatorSet().apply {
            interpolator = OvershootInterpolator()
            setDuration(500)
        }.start()
    }
}
