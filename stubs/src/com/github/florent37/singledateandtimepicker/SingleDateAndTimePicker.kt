// Stand-in for com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker (SingleDateAndTimePicker 2.2.x), written from this app's callers.
package com.github.florent37.singledateandtimepicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A date-and-time picker made of NumberPicker columns, left to right: date with weekday ("days"),
 * day of month, month, year, hour, minute and AM/PM. Which columns show is set with the
 * setDisplay* functions; by default the weekday-date, hour and minute columns show. Turning a
 * column changes [date] and tells every OnDateChangedListener. Layout XML attributes are not read.
 */
class SingleDateAndTimePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** Told of every change made by the user or by selectDate. */
    fun interface OnDateChangedListener {
        fun onDateChanged(displayed: String, date: Date)
    }

    private val calendar: Calendar = Calendar.getInstance()
    private val listeners = mutableListOf<OnDateChangedListener>()
    private val locale: Locale = Locale.getDefault()

    private var displayDays = true
    private var displayDaysOfMonth = false
    private var displayMonths = false
    private var displayMonthNumbers = false
    private var displayYears = false
    private var displayHours = true
    private var displayMinutes = true
    private var isAmPm = !DateFormat.is24HourFormat(context)
    private var stepSizeMinutes = 1

    private var selectorColor: Int? = null
    private val selectorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        strokeWidth = 2f * resources.displayMetrics.density
    }

    private val daysPicker = addPicker(2f)
    private val dayOfMonthPicker = addPicker(1f)
    private val monthPicker = addPicker(1f)
    private val yearPicker = addPicker(1.2f)
    private val hourPicker = addPicker(1f)
    private val minutePicker = addPicker(1f)
    private val amPmPicker = addPicker(1f)

    /** The currently selected date and time. */
    val date: Date
        get() = calendar.time

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        setWillNotDraw(false)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        daysPicker.setOnValueChangedListener { _, _, newVal ->
            calendar.add(Calendar.DAY_OF_YEAR, newVal - DAYS_WINDOW)
            userChanged()
        }
        dayOfMonthPicker.setOnValueChangedListener { _, _, newVal ->
            calendar.set(Calendar.DAY_OF_MONTH, newVal)
            userChanged()
        }
        monthPicker.setOnValueChangedListener { _, _, newVal ->
            setKeepingDay(Calendar.MONTH, newVal)
            userChanged()
        }
        yearPicker.setOnValueChangedListener { _, _, newVal ->
            setKeepingDay(Calendar.YEAR, newVal)
            userChanged()
        }
        hourPicker.setOnValueChangedListener { _, _, newVal ->
            val hour = if (isAmPm) newVal + 12 * calendar.get(Calendar.AM_PM) else newVal
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            userChanged()
        }
        minutePicker.setOnValueChangedListener { _, _, newVal ->
            calendar.set(Calendar.MINUTE, newVal * stepSizeMinutes)
            userChanged()
        }
        amPmPicker.setOnValueChangedListener { _, _, newVal ->
            calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) % 12 + 12 * newVal)
            userChanged()
        }
        refresh()
    }

    /** Shows [date] without telling the listeners. */
    fun setDefaultDate(date: Date) {
        calendar.time = date
        refresh()
    }

    /** Selects the date and time of [calendar] and tells the listeners. */
    fun selectDate(calendar: Calendar) {
        this.calendar.timeInMillis = calendar.timeInMillis
        refresh()
        notifyListeners()
    }

    fun addOnDateChangedListener(listener: OnDateChangedListener) {
        listeners.add(listener)
    }

    fun setDisplayDays(displayDays: Boolean) { this.displayDays = displayDays; refresh() }
    fun setDisplayDaysOfMonth(displayDaysOfMonth: Boolean) { this.displayDaysOfMonth = displayDaysOfMonth; refresh() }
    fun setDisplayMonths(displayMonths: Boolean) { this.displayMonths = displayMonths; refresh() }
    /** Months as numbers (01–12) instead of names. */
    fun setDisplayMonthNumbers(displayMonthNumbers: Boolean) { this.displayMonthNumbers = displayMonthNumbers; refresh() }
    fun setDisplayYears(displayYears: Boolean) { this.displayYears = displayYears; refresh() }
    fun setDisplayHours(displayHours: Boolean) { this.displayHours = displayHours; refresh() }
    fun setDisplayMinutes(displayMinutes: Boolean) { this.displayMinutes = displayMinutes; refresh() }

    /** 12-hour clock with an AM/PM column when true, 24-hour clock when false. */
    fun setIsAmPm(isAmPm: Boolean) { this.isAmPm = isAmPm; refresh() }

    /** The minute column steps by [stepSizeMinutes]; the selected minute is rounded down to a step. */
    fun setStepSizeMinutes(stepSizeMinutes: Int) {
        require(stepSizeMinutes in 1..60) { "stepSizeMinutes must be 1..60, was $stepSizeMinutes" }
        this.stepSizeMinutes = stepSizeMinutes
        refresh()
    }

    /** Color of the lines framing the selected row. */
    fun setSelectorColor(selectorColor: Int) {
        this.selectorColor = selectorColor
        selectorPaint.color = selectorColor
        if (Build.VERSION.SDK_INT >= 29) pickers().forEach { it.selectionDividerHeight = 0 }
        invalidate()
    }

    /** Text color of the selected value in every column. */
    fun setSelectedTextColor(selectedTextColor: Int) {
        for (picker in pickers()) {
            for (i in 0 until picker.childCount) {
                (picker.getChildAt(i) as? EditText)?.setTextColor(selectedTextColor)
            }
            picker.invalidate()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (selectorColor == null) return
        val shown = pickers().firstOrNull { it.visibility == VISIBLE } ?: return
        // A NumberPicker shows three rows; the selected one is the middle third.
        val rowHeight = shown.height / 3f
        val centerY = shown.top + shown.height / 2f
        val top = centerY - rowHeight / 2f
        val bottom = centerY + rowHeight / 2f
        canvas.drawLine(0f, top, width.toFloat(), top, selectorPaint)
        canvas.drawLine(0f, bottom, width.toFloat(), bottom, selectorPaint)
    }

    private fun pickers() = listOf(daysPicker, dayOfMonthPicker, monthPicker, yearPicker, hourPicker, minutePicker, amPmPicker)

    private fun addPicker(weight: Float): NumberPicker {
        val picker = NumberPicker(context)
        // Values are picked by turning the wheel, not typed.
        picker.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        addView(picker, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight))
        return picker
    }

    /** Sets a month or year, keeping the day of month unless the new month is shorter. */
    private fun setKeepingDay(field: Int, value: Int) {
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(field, value)
        calendar.set(Calendar.DAY_OF_MONTH, minOf(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
    }

    private fun userChanged() {
        refresh()
        notifyListeners()
    }

    private fun notifyListeners() {
        val shown = displayedText()
        val current = date
        for (listener in listeners.toList()) listener.onDateChanged(shown, current)
    }

    /** Puts every column in line with [calendar] and the display settings. */
    private fun refresh() {
        val minute = calendar.get(Calendar.MINUTE)
        if (minute % stepSizeMinutes != 0) calendar.set(Calendar.MINUTE, minute - minute % stepSizeMinutes)

        // Weekday-date column: a window of days around the selection, re-centred on every change.
        val dayFormat = SimpleDateFormat("EEE d MMM", locale)
        val day = calendar.clone() as Calendar
        day.add(Calendar.DAY_OF_YEAR, -DAYS_WINDOW)
        val dayLabels = Array(2 * DAYS_WINDOW + 1) {
            dayFormat.format(day.time).also { day.add(Calendar.DAY_OF_YEAR, 1) }
        }
        setColumn(daysPicker, 0, 2 * DAYS_WINDOW, DAYS_WINDOW, dayLabels)

        setColumn(dayOfMonthPicker, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.DAY_OF_MONTH), null)

        val monthLabels = if (displayMonthNumbers) Array(12) { String.format(locale, "%02d", it + 1) }
            else DateFormatSymbols.getInstance(locale).shortMonths.copyOf(12).map { it ?: "" }.toTypedArray()
        setColumn(monthPicker, 0, 11, calendar.get(Calendar.MONTH), monthLabels)

        val year = calendar.get(Calendar.YEAR)
        setColumn(yearPicker, minOf(MIN_YEAR, year), maxOf(MAX_YEAR, year), year, null)

        if (isAmPm) {
            val hourLabels = Array(12) { if (it == 0) "12" else it.toString() }
            setColumn(hourPicker, 0, 11, calendar.get(Calendar.HOUR), hourLabels)
            setColumn(amPmPicker, 0, 1, calendar.get(Calendar.AM_PM), DateFormatSymbols.getInstance(locale).amPmStrings.copyOf(2).map { it ?: "" }.toTypedArray())
        } else {
            setColumn(hourPicker, 0, 23, calendar.get(Calendar.HOUR_OF_DAY), Array(24) { String.format(locale, "%02d", it) })
        }

        val steps = (60 + stepSizeMinutes - 1) / stepSizeMinutes
        setColumn(minutePicker, 0, steps - 1, calendar.get(Calendar.MINUTE) / stepSizeMinutes,
            Array(steps) { String.format(locale, "%02d", it * stepSizeMinutes) })

        daysPicker.visibility = if (displayDays) VISIBLE else GONE
        dayOfMonthPicker.visibility = if (displayDaysOfMonth) VISIBLE else GONE
        monthPicker.visibility = if (displayMonths || displayMonthNumbers) VISIBLE else GONE
        yearPicker.visibility = if (displayYears) VISIBLE else GONE
        hourPicker.visibility = if (displayHours) VISIBLE else GONE
        minutePicker.visibility = if (displayMinutes) VISIBLE else GONE
        amPmPicker.visibility = if (displayHours && isAmPm) VISIBLE else GONE
    }

    private fun setColumn(picker: NumberPicker, min: Int, max: Int, value: Int, labels: Array<String>?) {
        picker.displayedValues = null
        if (min > picker.maxValue) {
            picker.maxValue = max
            picker.minValue = min
        } else {
            picker.minValue = min
            picker.maxValue = max
        }
        picker.displayedValues = labels
        picker.value = value
    }

    /** The selection as the visible columns show it, separated by spaces. */
    private fun displayedText(): String = pickers()
        .filter { it.visibility == VISIBLE }
        .joinToString(" ") { picker ->
            picker.displayedValues?.getOrNull(picker.value - picker.minValue) ?: picker.value.toString()
        }

    private companion object {
        const val DAYS_WINDOW = 365
        const val MIN_YEAR = 1900
        const val MAX_YEAR = 2100
    }
}
