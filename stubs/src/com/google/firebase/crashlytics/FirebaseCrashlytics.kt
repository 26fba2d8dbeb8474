// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (firebase-crashlytics), written from this app's callers.
package com.google.firebase.crashlytics

/** Nothing is reported anywhere: the custom keys are only kept in memory. */
class FirebaseCrashlytics private constructor() {
    private val keys = LinkedHashMap<String, String>()

    /** Records [value] under [key]; a later call with the same key replaces it. */
    fun setCustomKey(key: String, value: String) {
        synchronized(keys) { keys[key] = value }
    }

    companion object {
        private val shared by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = shared
    }
}
