/*
 * Small extension helpers used across the app: resource lookup, toasts, keyboard and status bar
 * control, connectivity and version checks, URL and text validation, vibration, and date, calendar
 * and string conversions. Each function stands alone and keeps no shared state. All date helpers
 * format and parse with SimpleDateFormat in the default locale.
 */
package com.jalneto.firstaudit.extensions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat

import java.net.MalformedURLException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

fun Context.color(res: Int): Int {
    return ContextCompat.getColor(this, res)
}

fun Context.string(res: Int): String {
    return resources.getString(res)
}

fun Context.drawable(res: Int): Drawable? {
    return ContextCompat.getDrawable(this, res)
}

fun Context.toast(message: String, duration: Int = Toast.LENGTH_LONG) {
    Toast.makeText(this, message, duration).show()
}

/**
 * Returns today at midnight (00:00:00.000) in the default time zone, built from the current time.
 */
fun Context.getStartDayCalendar(): Calendar {
    val calendar = Calendar.getInstance()
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar
}

fun String.isUrlValid(): Boolean =
    try {
        // Both checks must pass: URLUtil for the scheme prefix and Patterns.WEB_URL for the
        // overall shape.
        URLUtil.isValidUrl(this) && Patterns.WEB_URL.matcher(this).matches()
    } catch (exception: MalformedURLException) {
        Log.d("attachment", "is not url")
        false
    }

/**
 * Integer division truncates, e.g. 3.getPercentage(8) gives 300 / 8 = 37, so "37%". A zero amount
 * returns the raw number without a percent sign.
 */
fun Int.getPercentage(amount: Int): String {
    return if (amount != 0) {
        "${(this * 100) / amount}%"
    } else {
        "$this"
    }
}

/**
 * True only when an active network exists, its capabilities can be read, and it reports Wi-Fi,
 * cellular, Ethernet or VPN transport. Any other transport, or a missing network, gives false.
 */
fun Context.isConnected(): Boolean {
    val connectivityManager =
        this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = connectivityManager.activeNetwork ?: return false
    val capabilities =
        connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> true
        else -> false
    }
}

fun Activity.hideKeyboard() {
    // Falls back to a new unattached View when nothing in the activity has focus.
    hideKeyboard(currentFocus ?: View(this))
}

fun Context.hideKeyboard(view: View) {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

@Suppress("DEPRECATION")
fun Context.getVersionCode(): Int {
    var version = 0
    try {
        version =
            PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toInt()
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return version
}

fun String.toSpanned(): Spanned {
    return when {
        // From API 24 the flag-taking overload is used with legacy mode; older devices use the
        // single-argument form.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
        else -> Html.fromHtml(this)
    }
}

/**
 * An input of "-1" and an unparsable input both return -1, so callers cannot tell them apart.
 */
fun String.toIntOrMinusOne(): Int {
    try {
        return Integer.parseInt(this)
    } catch (e: NumberFormatException) {
        e.printStackTrace()
    } catch (e: NullPointerException) {
        e.printStackTrace()
    }
    return -1
}

fun String.hasSpecialCharacters(): Boolean {
    // Finds any character other than ASCII letters, digits or underscore, e.g. "ab-c" gives true.
    // An empty string gives false.
    val pattern = Pattern.compile("[^a-z0-9_]", Pattern.CASE_INSENSITIVE)
    return pattern.matcher(this).find()
}

fun AppCompatActivity.changStatusBarColor(color: Int) {
    val window = window
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.statusBarColor = color
    // Low-profile mode dims the system bar icons while the new color is shown.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
}

fun Date.convertToString(format: String = "dd.MM.yyyy HH:mm"): String {
    // An invalid pattern throws inside the try, and the function then returns an empty string.
    return try {
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        sdf.format(this)
    } catch (e: Exception) {
        Log.d("Date", e.toString())
        ""
    }
}

/**
 * In the default waveform the timings alternate off and on in milliseconds, starting with off.
 */
fun Context.vibrate(pattern: LongArray = longArrayOf(0,1,0,0,0,0,0,0)) {
    // -1: play the waveform once, without repeating
    val vibrator = applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator? ?: return
    // From API 26 the waveform goes through VibrationEffect; older devices use the pattern
    // overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
    } else {
        vibrator.vibrate(pattern, -1)
    }
}

fun String?.isValidWebUrl(): Boolean {
    return try {
        (this ?: "").let { it.isNotEmpty() && URLUtil.isValidUrl(it) && Patterns.WEB_URL.matcher(it).matches() }
    } catch (ex: MalformedURLException) {
        return false
    }
}

/**
 * Groups values into runs where each element equals the previous one plus step. For example,
 * [1,2,3,7,8] with step 1 gives [[1,2,3],[7,8]]. Input order matters, and every element logs all
 * runs built so far.
 */
fun ArrayList<Int>.split(step: Int): List<List<Int>> {
    return fold(mutableListOf<MutableList<Int>>()) { acc, int ->
        val lastRange = acc.lastOrNull()
        val lastInt = lastRange?.lastOrNull()

        if (lastRange != null && lastInt != null && lastInt == int - step) {
            lastRange.add(int)
        } else {
            acc.add(mutableListOf(int))
        }
        acc.forEachIndexed { index, range ->
            Log.d("questionChange", "range${index}: [${range.first()}, ${range.last()}]")
        }
        acc
    }
}

/**
 * This variant has no try, so an invalid pattern propagates to the caller.
 */
fun Date.convertDateToString(formatString: String = "dd.MM.yyyy"): String {
    val simpleDateFormat = SimpleDateFormat(formatString, Locale.getDefault())
    return simpleDateFormat.format(this)
}

fun String.convertStringToDate(formatString: String = "dd.MM.yyyy"): Date? {
    return try {
        val simpleDateFormat = SimpleDateFormat(formatString, Locale.getDefault())
        // Text that does not match the pattern yields the current date, not null.
        simpleDateFormat.parse(this)
    } catch (e: ParseException) {
        Date()
    }
}

fun String.convertStringToCalendar(formatString: String = "dd.MM.yyyy HH:mm:ss"): Calendar {
    return try {
        val calendar = Calendar.getInstance()
        // Unparsable text falls back to the current time through convertStringToDate.
        val date = this.convertStringToDate(formatString)
        date?.let { calendar.time = it }
        calendar
    } catch (e: ParseException) {
        Calendar.getInstance()
    }
}

fun Calendar.convertCalendarToString(formatString: String = "dd.MM.yyyy HH:mm:ss"): String {
    val simpleDateFormat = SimpleDateFormat(formatString, Locale.getDefault())
    return simpleDateFormat.format(this.time)
}
