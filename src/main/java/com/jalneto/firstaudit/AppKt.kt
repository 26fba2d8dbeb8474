package com.jalneto.firstaudit

import com.jalneto.firstaudit.utility.SharedPreferencesManager

/**
 * Throws if read before App.onCreate has set App.sharedPrefs.
 */
val sharedPrefs by lazy {
  App.sharedPrefs!!
}
