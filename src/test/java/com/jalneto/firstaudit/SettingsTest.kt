/*
 * Exercises the settings screen under Robolectric: how it is reached from the login screen, the
 * preference keys and defaults it stores, the certificate choice for HTTPS login, and the licence,
 * support and debug-report entries. Most tests start from settings(), which builds a
 * SettingsActivity through its lifecycle and returns it with its preference fragment. A test
 * changes values through the real preference objects, then reads them back from shared
 * preferences, through ImageHelper, or from a login screen created afterwards. The login tests
 * store a connection address before opening that screen.
 */
package com.jalneto.firstaudit

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.preference.*
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.helper.ImageHelper
import com.jalneto.firstaudit.ui.activities.DashboardActivity
import com.jalneto.firstaudit.ui.activities.SettingsActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.zip.ZipInputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream

@RunWith(RobolectricTestRunner::class)
class SettingsTest : LoginKit() {

    /**
     * single() fails the test if the activity hosts no PreferenceFragmentCompat or more than one,
     * so every later findPreference call works on one known fragment.
     */
    private fun settings(): Pair<SettingsActivity, PreferenceFragmentCompat> {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
    }

    @Test
    fun settingsOpenBehindTheSettingsPassword() {
        // With no settings password stored, the connection-settings button must start
        // SettingsActivity at once; the check compares the started intent's component class name.
        prefs.edit().putString(str(R.string.connection), "http://127.0.0.1:1").commit()
        val open = loginScreen()
        open.findViewById<View>(R.id.buttonConnectionSetting).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(open).nextStartedActivity.component!!.className)

        // Once a settings password is stored, the same button must first show a dialog; askWith
        // types into that dialog's first EditText and presses its positive button.
        prefs.edit().putString(str(R.string.keyPasswordSetting), "pw1").commit()
        val login = loginScreen()
        fun askWith(password: String) {
            val ask = dialogAfter { login.findViewById<View>(R.id.buttonConnectionSetting).performClick() }
            ask.window!!.decorView.firstEditText()!!.setText(password)
            ask.press(BUTTON_POSITIVE)
        }
        // A wrong entry must leave a newer latest dialog with the try-again message and the
        // password-error title, and start no activity; only the stored password then opens
        // settings.
        askWith("falsch")
        val refused = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(str(R.string.pleaseTryAgain), refused.message)
        assertEquals(str(R.string.errorPassword), shadowOf(refused).title.toString())
        assertNull(shadowOf(login).nextStartedActivity)
        askWith("pw1")
        assertEquals(SettingsActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun everyPreferenceIsStoredAsTheCodeReadsIt() {
        val (_, fragment) = settings()
        // The key itself is passed as the assertion message, so a failure names the preference the
        // fragment lacks.
        for (key in listOf(R.string.connection, R.string.connectWithAPI2Key, R.string.autoFillUserNameKey,
                R.string.autoFillPasswordKey, R.string.keyPasswordSetting, R.string.hidePdfButton).map { str(it) } +
                listOf("defaultCert", "responsible", "iMySelf", "pdfUploadSize", "pdfUploadQuality",
                    "osslibrariesbutton", "preferenceSupportButton", "preferenceDebugButton")) {
            assertNotNull(key, fragment.findPreference<Preference>(key))
        }
        // the defaults, read with the types the app uses
        assertTrue(prefs.getBoolean(str(R.string.connectWithAPI2Key), false))
        assertTrue(prefs.getBoolean("responsible", false) && prefs.getBoolean("iMySelf", false))
        assertEquals("-1", prefs.getString("defaultCert", null))
        // The pair is size then quality: the defaults give 1.0 and 100.0, and after choosing
        // "imageSize_050" and quality 60 it becomes 0.5 and 60.0, compared with zero tolerance.
        assertArrayEquals(doubleArrayOf(1.0, 100.0), ImageHelper.getPDFPreference("pdfUploadSize", "pdfUploadQuality"), 0.0)
        // Setting value on a ListPreference or SeekBarPreference persists it through the
        // preference itself, so no explicit commit is needed before the helper reads it again.
        fragment.findPreference<ListPreference>("pdfUploadSize")!!.value = "imageSize_050"
        fragment.findPreference<SeekBarPreference>("pdfUploadQuality")!!.value = 60
        assertArrayEquals(doubleArrayOf(0.5, 60.0), ImageHelper.getPDFPreference("pdfUploadSize", "pdfUploadQuality"), 0.0)

        // auto-fill of the stored user and password on the login screen
        App.sharedPrefs!!.putValue("KeyUserName", "auditor1")
        // The credentials go into App.sharedPrefs, while the two switches below are preferences;
        // the test turns both on and then expects both fields to be filled on a newly created
        // login screen.
        App.sharedPrefs!!.putValue("KeyUserPassword", "geheim1")
        fragment.findPreference<SwitchPreferenceCompat>(str(R.string.autoFillUserNameKey))!!.isChecked = true
        fragment.findPreference<SwitchPreferenceCompat>(str(R.string.autoFillPasswordKey))!!.isChecked = true
        prefs.edit().putString(str(R.string.connection), "http://127.0.0.1:1").commit()
        val login = loginScreen()
        assertEquals("auditor1", login.findViewById<EditText>(R.id.editTxtUserName).text.toString())
        assertEquals("geheim1", login.findViewById<EditText>(R.id.editTxtPassword).text.toString())
    }

    @Test
    fun certificateChoiceDecidesWhetherHttpsLoginWorks() {
        val (_, fragment) = settings()
        val certs = fragment.findPreference<ListPreference>("defaultCert")!!
        // The three entry values are "-1", the bundled raw certificate's resource id as a string,
        // and "-2"; the label of the second entry is checked as well.
        assertEquals(listOf("-1", R.raw.localhost_xcx.toString(), "-2"), certs.entryValues.map { it.toString() })
        assertEquals("localhost_", certs.entries[1].toString())

        // The backend is started with a certificate and key file so it serves HTTPS, and use stops
        // it when the block ends, even if an assertion fails.
        Backend("tls", "--https-cert", "stubs/backend/localhost.crt.pem", "--https-key", "stubs/backend/localhost.key.pem").use { b ->
            b.useInApp("https://127.0.0.1:${b.port}")
            try {
                // platform default: the self-signed certificate is refused
                val refused = loginScreen()
                // With "-1" chosen, login must end in the connection-failed message after the
                // negative button, and no activity may start.
                val failed = refused.loginFails("auditor1", "geheim1").then(BUTTON_NEGATIVE)
                assertEquals(str(R.string.login_alertBody_connectionFailed), failed.message)
                assertNull(shadowOf(refused).nextStartedActivity)

                // Both remaining choices must let the same credentials reach the dashboard; a new
                // login screen is built for each choice so the newly chosen certificate is in
                // effect.
                for (choice in listOf(R.raw.localhost_xcx.toString(), "-2")) {
                    certs.value = choice
                    val login = loginScreen() // onResume installs the chosen certificate
                    login.tapLogin("auditor1", "geheim1")
                    assertEquals(DashboardActivity::class.java.name, login.startedName())
                }
            } finally {
                // The finally block restores "-1" and calls App.setDefaultCert, so the chosen
                // certificate does not outlive this test even when an assertion above fails.
                certs.value = "-1"
                App.setDefaultCert()
            }
        }
    }

    @Test
    fun licencesSupportAndDebugReport() {
        val (activity, fragment) = settings()
        fragment.findPreference<Preference>("osslibrariesbutton")!!.performClick()
        assertEquals(OssLicensesMenuActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        fragment.findPreference<Preference>("preferenceSupportButton")!!.performClick()
        val ticket = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, ticket.action)
        // The support entry must open the URL string resource through a plain ACTION_VIEW intent.
        assertEquals(str(R.string.newTicketURL), ticket.dataString)

        // A user name and password are stored first, so the report has a user to include and a
        // password it must leave out.
        App.sharedPrefs!!.putValue("KeyUserName", "auditor1")
        App.sharedPrefs!!.putValue("KeyUserPassword", "geheim1")
        fragment.findPreference<Preference>("preferenceDebugButton")!!.performClick()
        // The share intent must carry a zip stream with exactly one recipient, a Uri from the
        // app's provider authority, and the read-permission flag so the receiving app can open it.
        val send = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/zip", send.type)
        assertArrayEquals(arrayOf("support@vendor.example"), send.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${app.packageName}.my.package.name.provider", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The Uri path is mapped back to a file under filesDir by dropping the leading slash and
        // the first segment; for example "/a/b/report.zip" becomes "b/report.zip".
        val zip = File(app.filesDir, uri.path!!.substringAfter('/').substringAfter('/'))
        assertTrue(zip.path, zip.length() > 0)
        // the report names the user but carries no password
        val cipher = DebugHelper::class.java.getDeclaredMethod("decryptCipher").apply { isAccessible = true }.invoke(DebugHelper) as Cipher
        // generateSequence stops when nextEntry returns null, and each entry name is mapped to its
        // bytes decoded as UTF-8.
        val entries = ZipInputStream(CipherInputStream(zip.inputStream(), cipher)).use { z ->
            generateSequence { z.nextEntry }.associate { it.name to z.readBytes().decodeToString() }
        }
        // The userLoginData entry must contain the user name line, and no entry anywhere may
        // contain the stored password.
        assertTrue(entries["userLoginData"]!!.contains("userName: auditor1"))
        assertFalse(entries.values.any { it.contains("geheim1") })
    }
}
