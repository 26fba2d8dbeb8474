/*
 * Draws a scanner frame: a rectangle in the middle of the view is cleared and a colored horizontal
 * line sweeps up and down inside it. Sizes, color, line width and step come from XML attributes,
 * with resource or theme-color defaults. onSizeChanged centers the rectangle and resets the line
 * to its top. Each onDraw moves the line one step and calls invalidate, so drawing repeats on
 * every frame.
 */
package com.jalneto.firstaudit.helper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.ViewGroup
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import kotlin.math.roundToInt

/**
 * Creating a custom view for scanner
 */
class ScannerOverlay @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : ViewGroup(context, attrs, defStyle) {
    private var left = 0f
    private var top = 0f
    private var endY = 0f
    private var rectWidth: Int = 0
    private var rectHeight: Int = 0
    private var lineColor: Int = 0
    private var lineWidth: Int = 0
    private var frames: Int = 0
    private var revAnimation: Boolean = false

    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ScannerOverlay, 0, 0)
        rectWidth = typedArray.getInteger(R.styleable.ScannerOverlay_square_width, resources.getInteger(R.integer.scanner_rect_width))
        rectHeight = typedArray.getInteger(R.styleable.ScannerOverlay_square_height, resources.getInteger(R.integer.scanner_rect_height))
        lineColor = typedArray.getColor(R.styleable.ScannerOverlay_line_color, configurationModules.colors.c2)
        lineWidth = typedArray.getInteger(R.styleable.ScannerOverlay_line_width, resources.getInteger(R.integer.line_width))
        frames = typedArray.getInteger(R.styleable.ScannerOverlay_line_speed, resources.getInteger(R.integer.line_width))
        typedArray.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Rectangle sides are in dp and are converted here, so left and top center it; e.g. w 1080
        // and a 600 px rectangle give left 240.
        left = ((w - dpToPx(rectWidth)) / 2).toFloat()
        top = ((h - dpToPx(rectHeight)) / 2).toFloat()
        endY = top
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

    }

    private fun dpToPx(dp: Int): Int {
        // Scales by xdpi over the 160 baseline density, so 100 dp at 320 xdpi is 200 px.
        return (dp * (resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)).roundToInt()
    }

    override fun shouldDelayChildPressedState(): Boolean {
        return false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val erase = Paint()
        erase.isAntiAlias = true
        erase.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        val rectF = RectF(left, top, left + dpToPx(rectWidth), top + dpToPx(rectHeight))
        // CLEAR mode sets the rectangle's pixels to transparent.
        canvas.drawRoundRect(rectF, 0f, 0f, erase)

        val linePaint = Paint()
        linePaint.color = lineColor
        linePaint.strokeWidth = lineWidth.toFloat()

        // The line reverses once it passes the bottom by one step, and turns down again only when
        // endY exactly equals top plus one step.
        if (endY >= top + dpToPx(rectHeight) + frames) {
            revAnimation = true
        } else if (endY == top + frames) {
            revAnimation = false
        }

        if (revAnimation) {
            endY -= frames.toFloat()
        } else {
            endY += frames.toFloat()
        }
        canvas.drawLine(left, endY, left + dpToPx(rectWidth), endY, linePaint)
        invalidate()
    }

}
