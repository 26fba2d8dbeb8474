/*
 * Sets up process-wide state when the application starts. It stores itself in companion fields and
 * wraps preferences in SharedPreferencesManager, moving any existing plain preferences XML into
 * encrypted storage. It saves the platform's default HTTPS socket factory and hostname verifier,
 * configures Realm, and tags crash reports with the backend and user name. The companion fields
 * are then read as globals, so anything that uses them, setDefaultCert included, must run after
 * onCreate.
 */
package com.jalneto.firstaudit

import android.app.Application
import android.content.SharedPreferences
import android.util.Log

import androidx.preference.PreferenceManager

import com.android.volley.Request
import com.android.volley.toolbox.Volley
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalneto.firstaudit.dpModel.MigrationHelper
import com.jalneto.firstaudit.extensions.DelegatesExt
import com.jalneto.firstaudit.extensions.toIntOrMinusOne
import com.jalneto.firstaudit.utility.SSLCerts
import com.jalneto.firstaudit.utility.SharedPreferencesManager

import io.realm.Realm
import io.realm.RealmConfiguration

import java.io.File

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

open class App : Application() {

  override fun onCreate() {
    super.onCreate()
    instance = this
    newInstance = this

    sharedPrefs = SharedPreferencesManager(applicationContext)
    // These defaults are saved before setDefaultCert can change them, so that its -1 branch can
    // restore them later.
    defaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    // The file path is the parent of filesDir plus shared_prefs/<name>.xml, so migration happens
    // only while that plain file is still present.
    val file = File("${applicationContext.filesDir.parent}/shared_prefs/${sharedPrefs!!.sharedPreferencesName}.xml")
    if (file.exists()) {
      sharedPrefs!!.migrateToEncryptedSharedPreferences(file)
    }


    prefsDefault = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    // Picasso.get() takes its context from PicassoProvider; a host that creates manifest providers only
    // on first use (Robolectric) has not created it yet.
    contentResolver.acquireContentProviderClient("$packageName.com.squareup.picasso")?.release() // close() needs API 24
    // Realm.init must come before migrationToNeuVersion builds its RealmConfiguration.
    Realm.init(this)
    migrationToNeuVersion()
    // This falls back to "empty" when the key is missing or prefsDefault is null.
    val backend = prefsDefault?.getString(resources.getString(R.string.connection), "empty") ?: "empty"
    val userName by DelegatesExt.preference(this, "KeyUserName", "")
    FirebaseCrashlytics.getInstance().setCustomKey("Backend", backend)
    FirebaseCrashlytics.getInstance().setCustomKey("username", userName)
  }

  private fun migrationToNeuVersion() {
    // This uses schema version 18, and MigrationHelper upgrades older stored data to it.
    val config = RealmConfiguration.Builder()
      .schemaVersion(18)
      .migration(MigrationHelper)
      .allowWritesOnUiThread(true)
      .build()
    // Set the default Realm configuration setting the one created above.
    Realm.setDefaultConfiguration(config)
    Log.d("realm", "Default17")
  }

  companion object {
    var prefsDefault: SharedPreferences? = null
    var sharedPrefs: SharedPreferencesManager? = null
    var instance: Application? = null;

    private val TAG = App::class.java.simpleName

    var newInstance: App by DelegatesExt.notNullSingleValue()

    /**
     * activityResumed sets this flag and activityDestroyed clears it, so it reports whether the
     * last of those two calls was a resume.
     */
    private var activityVisible = false

    fun isActivityVisible(): Boolean {
      return activityVisible
    }

    fun activityResumed() {
      activityVisible = true
    }

    fun activityDestroyed() {
      activityVisible = false
    }

    var defaultSSLSocketFactory: SSLSocketFactory? = null
    var defaultHostnameVerifier: HostnameVerifier? = null

    /**
     * This throws if called before onCreate has set prefsDefault. For example, a stored "3" goes
     * to setDefaultSSLCerts(3), and "-2" has SSLCerts build certificates.
     */
    fun setDefaultCert() {
      // A missing key reads as "-1", and a null string also falls back to -1.
      val currentCert =
        prefsDefault!!.getString("defaultCert", "-1")?.let { it.toIntOrMinusOne() } ?: -1 //also set default cert if no cert is set
      when (currentCert) {
        -2 -> {
          SSLCerts.createSSLCerts()
        }
        -1 -> {
          HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSocketFactory)
          HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier)
        }
        else -> {
          SSLCerts.setDefaultSSLCerts(currentCert)
        }
      }
    }
  }
      private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

      /**
       * If the tag is empty, the request is tagged "App", the class's simple name.
       */
      fun <T> addToRequestQueue(request: Request<T>, tag: String = "") {
        // If there is a tag present then add it, otherwise add default
        request.tag = if (tag.isNotEmpty()) tag else TAG
        requestQueue.add(request)
      }

      /**
       * This cancels every queued request whose tag equals the given tag.
       */
      fun cancelPendingRequests(tag: Any) {
        requestQueue.cancelAll(tag)
      }
}

/**
 * This throws if read before App.onCreate has set App.sharedPrefs.
 */
val sharedPrefs by lazy {
  App.sharedPrefs!!
}
