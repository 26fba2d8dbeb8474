/*
 * Builds an encrypted preferences store when the object is constructed and exposes typed put and
 * get helpers over it, keyed by the string fields at the top. putValue and getValue dispatch on
 * the runtime type of the value or the default. Migration copies each entry from the plain
 * preferences file through putValue and then deletes that file.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File

/**
 *  Stores app settings in EncryptedSharedPreferences and can move values over
 *  from the old unencrypted preferences file.
 */
class SharedPreferencesManager(val context: Context) {

    /**
     * This is the plain preferences file that migration reads from and deletes. The encrypted
     * store uses the separate name below.
     */
    val sharedPreferencesName = "FirstKotlin"
    private val encryptedSharedPreferencesName = "firstauditESPreferences"
    val keyUserName = "KeyUserName"
    val keyUserPassword = "KeyUserPassword"
    val keyJsonString = "KEYJsonString"
    val keyTerms = "KeyTerms"
    val keyPdfTemplate = "KEYPDFTemplate"
    val keyNotificationUser = "keyNotificationUser"
    val keyNotificationID = "keyNotificationID"
    val keyGlobalSignature = "keyGlobalSignature"
    val keyConfigurationNumber = "keyConfigurationNumber"
    val keyAppConfiguration = "keyAppConfiguration"
    val keyEmailPackageName = "keyEmailPackageName"
    val keyVersionCode = "keyVersionCode"
    val keyAuthToken = "keyAuthToken"
    val keyBackendUrl = "keyBackendUrl"
    val keyHaveUploadImage = "keyHaveUploadImage"

    /**
     * Uses the library default alias, so every instance reuses the same AES-256-GCM key held in
     * the Android Keystore.
     */
    private val masterKey: MasterKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names are encrypted deterministically with AES-256-SIV so lookups by name still work.
     * Values are encrypted with AES-256-GCM.
     */
    private val sharedPrefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        encryptedSharedPreferencesName,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Only Long, String, Int, Boolean and Float are accepted. Null or any other type throws
     * IllegalArgumentException before apply, so nothing is written.
     */
    fun putValue(prefsKey: String, value: Any?) {
        sharedPrefs.edit().run {
            when (value) {
                is Long -> putLong(prefsKey, value)
                is String -> putString(prefsKey, value)
                is Int -> putInt(prefsKey, value)
                is Boolean -> putBoolean(prefsKey, value)
                is Float -> putFloat(prefsKey, value)
                else -> throw IllegalArgumentException(
                    "This type can't be saved into Preferences"
                )
            }
        }.apply()
    }

    /**
     * The default's runtime type selects the getter. For example, getValue(key, 0L) reads a Long
     * and getValue(key, "") reads a String. A null default throws, and the cast to T is unchecked.
     */
    fun <T> getValue(prefsKey: String, defaultValue: T): T {
        return when (defaultValue) {
            is Long -> sharedPrefs.getLong(prefsKey, defaultValue)
            is String -> sharedPrefs.getString(prefsKey, defaultValue)!!
            is Int -> sharedPrefs.getInt(prefsKey, defaultValue)
            is Boolean -> sharedPrefs.getBoolean(prefsKey, defaultValue)
            is Float -> sharedPrefs.getFloat(prefsKey, defaultValue)
            else -> throw IllegalArgumentException(
                "This type can't be read from Preferences"
            )
        } as T
    }

    fun removePref(prefsKey: String) {
        // Checking first means an absent key opens no editor and writes nothing.
        if (sharedPrefs.contains(prefsKey)) {
            sharedPrefs.edit().apply {
                remove(prefsKey)
            }.apply()
        }
    }

    fun migrateToEncryptedSharedPreferences(oldSharedPreferencesFile: File) {
        // Runs only on API 24 and above, where deleteSharedPreferences exists; older devices keep
        // the plain file untouched. On newer ones the file is cleared, deleted by name, and the
        // given File is removed if it remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)
            val all = sharedPreferences.all
            all.forEach {
                this.putValue(it.key, it.value)
            }
            sharedPreferences.edit().clear().apply()
            context.deleteSharedPreferences(sharedPreferencesName)
            if (oldSharedPreferencesFile.exists()) {
                oldSharedPreferencesFile.delete()
            }
        }
    }
}
