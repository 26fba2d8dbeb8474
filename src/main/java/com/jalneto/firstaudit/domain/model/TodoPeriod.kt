/*
 * Maps numeric recurrence codes to periods, each carrying a label string and a colour resource.
 * Codes run 1 to 6, then 10 to 12, and any unmatched code resolves to NOT_FOUND.
 */
package com.jalneto.firstaudit.domain.model

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.jalneto.firstaudit.R

enum class TodoPeriod(
    val period: Int,
    @StringRes val text: Int,
    @ColorRes val color: Int
) {
    DAILY(1, R.string.dailyText, R.color.DAILY),
    WEEKLY(2, R.string.weeklyText, R.color.WEEKLY),
    MONTHLY(3, R.string.monthlyText, R.color.MONTHLY),
    YEARLY(4, R.string.yearlyText, R.color.YEARLY),
    EVERY_TWO_HOURS(5, R.string.everyTwoHoursText, R.color.EVERY_TWO_HOURS),
    EVERY_HOUR(6, R.string.everyHourText, R.color.EVERY_HOUR),
    BIWEEKLY(10, R.string.biweeklyText, R.color.BIWEEKLY),
    SIX_WEEKLY(11, R.string.sixWeeklyText, R.color.SIX_WEEKLY),
    /**
     * Fallback entry that shows the same label and colour as SIX_WEEKLY.
     */
    NOT_FOUND(12, R.string.sixWeeklyText, R.color.SIX_WEEKLY);

    companion object {
        @JvmStatic
        fun getTodoPeriodFor(
            period: Int
        ): TodoPeriod {
            // Scans every constant in declaration order. For example, period 7 matches nothing and
            // returns NOT_FOUND instead of failing.
            return TodoPeriod.values().find {
                it.period == period
            } ?: NOT_FOUND
        }
    }
}
