/*
 * Shared Robolectric steps, plus the login tests built on them. LoginKit resets preferences before
 * each test, builds the login screen, fills in and submits its form, and waits for either a new
 * alert dialog or the next started activity. serverCalls counts the lines in a Backend's
 * server.log that contain a path, so a test can tell how often an endpoint was hit. A dialog
 * counts as new only if it is not the instance that was latest before the action, so that instance
 * must be captured first.
 */
package com.jalneto.firstaudit

import android.app.Activity
import android.app.AlertDialog
import android.content.*
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.*
import android.net.ConnectivityManager
import android.net.Uri
import android.text.Spanned
import android.text.style.URLSpan
import android.view.*
import android.widget.*
import com.android.volley.*
import androidx.preference.PreferenceManager
import com.jalneto.firstaudit.dpModel.*
import com.jalneto.firstaudit.extensions.getVersionCode
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.ui.activities.*
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.save
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

/** Shared steps of LoginTest, SettingsTest and NotificationTest. */
abstract class LoginKit {
    @Before
    fun setUp() = freshPrefs()

    /**
     * A getter, not a stored value, so each access reads the running test's application. The cast
     * throws if that application is not App.
     */
    val app: App get() = RuntimeEnvironment.getApplication() as App
    /**
     * The default preferences file. Tests put settings such as the connection and the API-2 switch
     * here, under string resource keys.
     */
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    fun str(id: Int): String = app.getString(id)
    /**
     * Reads a string from App.sharedPrefs with an empty default, so a key never written reads the
     * same as one cleared. The !! throws when App.sharedPrefs is null.
     */
    fun enc(key: String): String = App.sharedPrefs!!.getValue(key, "")

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so its
     * views and any dialog shown at start exist on return. A null intent lets Robolectric build a
     * default one.
     */
    fun loginScreen(intent: Intent? = null): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    /**
     * Sets both fields and the terms box, then clicks Login. It returns at once, so callers wait
     * for the outcome themselves with dialogAfter or waitStarted.
     */
    fun LoginActivity.tapLogin(user: String, password: String, terms: Boolean = true) {
        findViewById<EditText>(R.id.editTxtUserName).setText(user)
        findViewById<EditText>(R.id.editTxtPassword).setText(password)
        findViewById<CheckBox>(R.id.checkBoxTerms).isChecked = terms
        findViewById<View>(R.id.buttonLogin).performClick()
    }

    /** Waits for an alert dialog other than [before]. */
    fun nextDialog(before: AlertDialog?): AlertDialog {
        // Polled through idleUntil. The check is by reference: a new instance counts even if its
        // content matches, and the one passed as before never counts, even while it is still
        // showing.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before && it.isShowing } }
        // Read again after the wait; nothing runs in between, so this is the dialog that met the
        // condition.
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Runs [action] and returns the alert dialog it leads to. */
    fun dialogAfter(action: () -> Unit): AlertDialog =
        ShadowAlertDialog.getLatestAlertDialog().let { before -> action(); nextDialog(before) }

    /**
     * Returns whatever dialog the tap leads to, not only a failure dialog. Tests then read its
     * message or press one of its buttons.
     */
    fun LoginActivity.loginFails(user: String, password: String, terms: Boolean = true) =
        dialogAfter { tapLogin(user, password, terms) }

    /**
     * The shadow keeps the text set on the dialog; toString turns a styled CharSequence into plain
     * text for comparison.
     */
    val AlertDialog.message: String get() = shadowOf(this).message.toString()

    /**
     * Clicks the button, then passes through idleUntil with a condition that holds at once, so
     * work queued by the click gets its turn before the caller goes on.
     */
    fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idleUntil { true }
    }

    /** Presses [which] and returns the dialog that follows. */
    fun AlertDialog.then(which: Int) = dialogAfter { press(which) }

    /**
     * Depth-first search: returns this view if it is an EditText, else the first child subtree
     * that holds one, else null. The account dialog's text field is found this way through its
     * window's decor view.
     */
    fun View.firstEditText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).firstEditText() } }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns from the queue, so each
     * started activity is seen once. The loop keeps the first non-null one.
     */
    fun Activity.waitStarted(): Intent {
        var next: Intent? = null
        idleUntil { next = shadowOf(this).nextStartedActivity; next != null }
        return next!!
    }

    /**
     * The !! needs an intent with an explicit component; an implicit view or send intent would
     * throw here.
     */
    fun Activity.startedName() = waitStarted().component!!.className

    /** Builds the activity this one started, which must be a [cls]. */
    fun <T : Activity> Activity.follow(cls: Class<T>): T = waitStarted().let {
        // The started intent is passed on to the new activity, so its extras and flags arrive as
        // the app set them. Chained calls walk one screen after another.
        assertEquals(cls.name, it.component!!.className)
        Robolectric.buildActivity(cls, it).setup().get()
    }

    /**
     * Gives the active network a capabilities object with nothing set. A check for internet
     * capability on it then fails, although the network itself still exists.
     */
    fun goOffline() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
    }

    /**
     * Counts every log line that contains part anywhere, so a short part also matches longer
     * paths. The file must exist, or readLines throws.
     */
    fun serverCalls(b: Backend, part: String) = File(b.store, "server.log").readLines().count { it.contains(part) }
}

@RunWith(RobolectricTestRunner::class)
class LoginTest : LoginKit() {
    /**
     * Compared against startedName, which yields the fully qualified class name.
     */
    private val dashboard = DashboardActivity::class.java.name

    @Test
    fun loginV2StoresSessionCleansUpAndOpensDashboard() {
        // use closes the backend when the block ends, also when an assertion fails.
        Backend("login-v2").use { b ->
            // job 15 at a later version: deleted assignments and ones without a checklist go
            App.sharedPrefs!!.putValue("keyVersionCode", 100)
            // Three assignments stored at the older version code. Login removes the deleted one
            // and the one without a checklist; only kept survives, as checked below.
            for ((name, checklist) in listOf("deleted" to FAChecklist(), "noChecklist" to null, "kept" to FAChecklist())) {
                FAAssignment().apply { id = name; isDeleted = name == "deleted"; faChecklist = checklist; signature1 = ""; signature2 = "" }.save()
            }
            // login(b) yields the screen the login ends on; with v2 this must be the dashboard.
            assertTrue(login(b) is DashboardActivity)
            assertTrue(enc("keyAuthToken").isNotEmpty())
            // The credentials are stored as typed; the offline login test relies on this.
            assertEquals(listOf("auditor1", "geheim1"), listOf(enc("KeyUserName"), enc("KeyUserPassword")))
            assertEquals("auditor1", JSONObject(enc("KEYJsonString")).getJSONObject("user").getString("username"))
            assertEquals("Firstaudit", JSONObject(enc("keyAppConfiguration")).getString("app_alias"))
            // The configuration number the backend reported is stored, and the refetch check below
            // depends on it.
            assertEquals(1, App.sharedPrefs!!.getValue<Int>("keyConfigurationNumber", -1))
            assertEquals(listOf("auditor1"), FAUser().queryAll().map { it.username })
            assertEquals(listOf("kept"), FAAssignment().queryAll().map { it.id })
            // The stored version code, set to 100 above, now equals the app's own.
            assertEquals(app.getVersionCode(), App.sharedPrefs!!.getValue<Int>("keyVersionCode", 0))
            // job 70: the image-upload capability of this backend
            idleUntil { App.sharedPrefs!!.getValue("keyHaveUploadImage", false) }
            assertEquals(b.url, enc("keyBackendUrl"))

            // the configuration is fetched again only when its number changed
            login(b)
            // Two logins so far and one configuration request: the second login found number 1
            // stored and matching. Storing 7 makes it differ, so the third login fetches again and
            // the count reaches 2.
            assertEquals(1, serverCalls(b, "/configuration/"))
            App.sharedPrefs!!.putValue("keyConfigurationNumber", 7)
            login(b)
            assertEquals(2, serverCalls(b, "/configuration/"))
        }
    }

    @Test
    fun loginV1WhenApi2IsSwitchedOff() {
        Backend("login-v1").use { b ->
            prefs.edit().putBoolean(str(R.string.connectWithAPI2Key), false).commit()
            // With the API-2 switch off, the same credentials still reach the dashboard.
            assertTrue(login(b) is DashboardActivity)
            // v1 sends user and password as path segments. Exactly one such request, none under
            // /v2/, and no stored token show that only the v1 path was used.
            assertEquals(1, serverCalls(b, "/web/appconnect/auditor1/geheim1"))
            assertEquals(0, serverCalls(b, "/v2/"))
            assertEquals("", enc("keyAuthToken"))
            // a password with a slash and a question mark stays one path segment
            assertTrue(login(b, "auditor5", "neu/pass?5") is DashboardActivity)
            // The slash and question mark arrive percent-encoded as %2F and %3F. The trailing "
            // 200" ties the count to a log line whose status follows the path.
            assertEquals(1, serverCalls(b, "/web/appconnect/auditor5/neu%2Fpass%3F5 200"))
        }
    }

    @Test
    fun networkErrorsWithoutKnownMessageEndLoadingWithNotice() {
        // Points the connection at a local address. The failures below are called directly rather
        // than produced by requests.
        prefs.edit().putString(str(R.string.connection), "http://127.0.0.1:9").commit()
        val login = loginScreen()
        // A configuration number is stored first, so the final assertion can show that a failed
        // fetch overwrites it with -1.
        App.sharedPrefs!!.putValue(App.sharedPrefs!!.keyConfigurationNumber, 5)
        // Three error kinds through two callbacks. None carries a message the app knows, so each
        // must lead to the same generic notice.
        for (fail in listOf<(LoginActivity) -> Unit>({ it.fetchDataFailed(NetworkError()) }, { it.fetchConfigurationFailed(TimeoutError()) },
                { it.fetchConfigurationFailed(NoConnectionError(java.io.IOException("unexpected end of stream"))) })) {
            // A loading screen is put up first, so its removal by the failure can be checked.
            login.showLoadingScreen("", color = 0)
            val dialog = dialogAfter { fail(login) }
            assertEquals(str(R.string.login_alertBody_connectionFailed), dialog.message)
            assertNull(login.findViewById<View>(R.id.defaultLoadingScreen))
            // Dismissed, so the next round's dialogAfter starts from this dialog and waits for a
            // new one.
            dialog.press(BUTTON_POSITIVE)
        }
        // a failed configuration fetch leaves no configuration number, so the next login fetches it again
        assertEquals(-1, App.sharedPrefs!!.getValue<Int>(App.sharedPrefs!!.keyConfigurationNumber, 0))
    }

    @Test
    fun offlineLoginUsesStoredUserAndPassword() {
        Backend("offline").use { b ->
            login(b)
            // a network error: a server that drops every connection
            val dropping = java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))
            // Accepts each connection and closes it at once, so the app's request fails with a
            // network error. Once the socket is closed, accept throws and the thread ends.
            Thread { while (true) runCatching { dropping.accept().close() }.onFailure { return@Thread } }.start()
            // use closes the socket at the end of the block, which also stops the accepting
            // thread.
            dropping.use {
                b.useInApp("http://127.0.0.1:${dropping.localPort}")
                val login = loginScreen()
                // Wrong password while the server drops connections: the first dialog, then
                // Negative, leads to a second dialog about the wrong password.
                val wrong = login.loginFails("auditor1", "falsch").then(BUTTON_NEGATIVE)
                assertEquals(str(R.string.login_alertBody_noInternet_wrongPassword), wrong.message)
                // With the stored password, Negative on that dialog goes on offline to the
                // dashboard.
                login.loginFails("auditor1", "geheim1").press(BUTTON_NEGATIVE)
                assertEquals(dashboard, login.startedName())
            }
            // no network at all
            goOffline()
            val login = loginScreen()
            // With no network at all, a wrong password gets the no-connection text directly, and
            // nothing is started.
            assertEquals(str(R.string.assignmentDetail_alertBody_noConnection), login.loginFails("auditor1", "falsch").message)
            assertNull(shadowOf(login).nextStartedActivity)
            // The right password needs no dialog here: the dashboard starts straight away.
            login.tapLogin("auditor1", "geheim1")
            assertEquals(dashboard, login.startedName())
            // Only the first login(b) reached the backend. The offline attempts made no login
            // request to it.
            assertEquals(1, serverCalls(b, "appconnect/login"))
        }
    }

    @Test
    fun inputChecksShowTheirMessages() {
        Backend("input").use { b ->
            b.useInApp()
            val login = loginScreen()
            // An empty user name fails validation before any request.
            assertEquals(str(R.string.login_alertBody_validateUserInput), login.loginFails("", "geheim1").message)
            // A dot in the user name is refused as a special character.
            assertEquals(str(R.string.login_alertBody_specialcharacters), login.loginFails("anna.berger", "geheim1").message)
            // Terms unticked: the checkbox error appears, and KeyTerms is written as false. The
            // true default proves it was written.
            assertEquals(str(R.string.errorCheckbox), login.loginFails("auditor1", "geheim1", terms = false).message)
            assertFalse(App.sharedPrefs!!.getValue("KeyTerms", true))
            // None of the three attempts sent a request to the backend.
            assertEquals(0, serverCalls(b, "/web/"))
        }
    }

    @Test
    fun accountDialogBuildsBackendUrlAndRefusesSlash() {
        val key = str(R.string.connection)
        // Fresh preferences hold no connection, so the login screen opens with the account dialog
        // showing.
        val first = loginScreen()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // A name with a slash is refused. Positive leads to another dialog with the invalid-name
        // text, and nothing is stored.
        dialog.window!!.decorView.firstEditText()!!.setText("werk1/x")
        val again = dialog.then(BUTTON_POSITIVE)
        assertEquals(str(R.string.backendNameNotValid), again.message)
        assertEquals("", prefs.getString(key, ""))
        again.window!!.decorView.firstEditText()!!.setText("werk1")
        again.press(BUTTON_POSITIVE)
        // A valid name is appended to the backend URL resource and stored under the connection
        // key.
        assertEquals(str(R.string.BackendUrl) + "werk1", prefs.getString(key, ""))
        first.finish()

        Backend("account").use { b ->
            b.useInApp(b.url + "/werk1")
            // The account part becomes a path prefix of the requests, as the profile request count
            // below shows.
            val login = loginScreen()
            login.tapLogin("auditor1", "geheim1")
            assertEquals(dashboard, login.startedName())
            assertEquals(1, serverCalls(b, "/werk1/web/v2/appconnect/getprofile"))
        }
    }

    @Test
    fun loginErrorsWrongPasswordLicenceAndNoBackend() {
        Backend("errors").use { b ->
            b.useInApp()
            val login = loginScreen()
            // 400 INVALID_USER_PASS: the connection-error dialog, then the credentials message
            val first = login.loginFails("auditor1", "falsch")
            assertEquals(str(R.string.connectionErrorSendEmailMessage), first.message)
            assertEquals(str(R.string.invalidLoginCredentialsMessage), first.then(BUTTON_NEGATIVE).message)

            // "licence invalid" stops the login; Yes sends the debug report
            val licence = login.loginFails("lizenz", "geheim4")
            // The licence message is a prefix; more text may follow it.
            assertTrue(licence.message.startsWith(str(R.string.login_alertBody_LicenceError)))
            licence.press(BUTTON_POSITIVE)
            // Yes starts a send intent for the report and nothing after it: no dashboard starts
            // and no user is stored.
            assertEquals(Intent.ACTION_SEND, shadowOf(login).nextStartedActivity.action)
            assertNull(shadowOf(login).nextStartedActivity)
            assertTrue(FAUser().queryAll().isEmpty())

            // no backend at all
            b.close()
            // With the backend closed, Negative on the connection dialog leads to the invalid-URL
            // message, and no screen starts.
            val error = login.loginFails("auditor1", "geheim1")
            assertEquals(str(R.string.connectionErrorSendEmailMessage), error.message)
            assertEquals(str(R.string.backendUrlNotValid), error.then(BUTTON_NEGATIVE).message)
            assertNull(shadowOf(login).nextStartedActivity)
        }
    }

    @Test
    fun expiredTokenShowsDialogDropsTokenAndReturnsToLogin() {
        Backend("expired").use { b ->
            login(b)
            // Replaces the token from the login; the dashboard built next shows the unauthorized
            // dialog.
            App.sharedPrefs!!.putValue("keyAuthToken", "expired")
            lateinit var board: Activity
            val dialog = dialogAfter { board = Robolectric.buildActivity(DashboardActivity::class.java).setup().get() }
            assertEquals(str(R.string.unAuthorizedMessage), dialog.message)
            // Confirming the dialog clears the stored token.
            dialog.press(BUTTON_POSITIVE)
            assertEquals("", enc("keyAuthToken"))
            // The login screen is started with FLAG_ACTIVITY_CLEAR_TASK. Kotlin's infix and binds
            // tighter than !=, so the mask is applied before the comparison.
            assertTrue(board.follow(LoginActivity::class.java).intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        }
    }

    @Test
    fun loginScreenLinks() {
        Backend("links").use { b ->
            b.useInApp()
            // Gives the package manager an activity for the view intent of the web login page, for
            // app code that looks one up before starting it.
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(b.url + "/web/login")),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
            val login = loginScreen()
            login.findViewById<View>(R.id.deficiencyManagementTextView).performClick()
            // The started intent carries the backend URL plus /web/login.
            assertEquals(b.url + "/web/login", shadowOf(login).nextStartedActivity.dataString)

            // The terms text must hold exactly one URLSpan, or single() throws. Clicking that span
            // must start a view intent for the terms page.
            val terms = login.findViewById<TextView>(R.id.txtLinkTerms)
            (terms.text as Spanned).let { it.getSpans(0, it.length, URLSpan::class.java) }.single().onClick(terms)
            val open = shadowOf(login).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, open.action)
            assertEquals(str(R.string.termsWebPage), open.dataString)
        }
    }

    @Test
    fun colorSetToNullInTheConfigurationTakesItsDefault() {
        // backendWith edits the backend's JSON before use; here c1 becomes JSON null.
        backendWith("null-color") { it.getJSONObject("configuration").getJSONObject("colors").put("c1", JSONObject.NULL) }.use { b ->
            assertTrue(login(b) is DashboardActivity)
            // A null color makes the app take its default for c1 rather than fail the login.
            assertEquals(android.graphics.Color.rgb(46, 57, 64), getConfigurationModules().colors.c1)
        }
    }

    @Test
    fun configurationAliasSwitchesLauncherAlias() {
        Backend("alias").use { b ->
            login(b)
            // The launcher intent, so the login screen sees how the app was started.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // launched through the alias the configuration names: no question
            val before = ShadowAlertDialog.getLatestAlertDialog()
            Robolectric.buildActivity(LoginActivity::class.java, launch).setup()
            idleUntil { true }
            assertSame(before, ShadowAlertDialog.getLatestAlertDialog())

            // Stores a configuration that names a different alias. The next start from the
            // launcher then asks to switch.
            MapperExtensions.setConfigurationData(JSONObject(enc("keyAppConfiguration")).put("app_alias", "Origo").toString())
            val dialog = dialogAfter { Robolectric.buildActivity(LoginActivity::class.java, launch).setup() }
            assertEquals(app.getString(R.string.changeAppAliasMessage, "Origo"), dialog.message)
            // Yes enables that alias and disables the other two.
            dialog.press(BUTTON_POSITIVE)
            fun state(alias: String) = app.packageManager.getComponentEnabledSetting(ComponentName(app, "${app.packageName}.$alias"))
            assertEquals(listOf(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED), listOf(state("Origo"), state("Firstaudit"), state("Mcr")))
        }
    }
}
