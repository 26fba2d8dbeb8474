package com.jalneto.firstaudit.utility

/**
 * Seconds elapsed since this epoch-millis stamp, truncated. For example, a stamp taken 90.5 s ago
 * gives 90.
 */
fun Long.getAgeInSeconds(): Int = ((System.currentTimeMillis() - this) / 1000).toInt()
