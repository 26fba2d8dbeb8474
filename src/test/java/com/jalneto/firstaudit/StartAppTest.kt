/*
 * Starts the app the way a launcher would and checks the login screen. A "start" backend is
 * brought up and handed to the app first; the launch intent then comes from the package manager,
 * and LoginActivity is built from that intent and made visible.
 */
package com.jalneto.firstaudit

import android.view.View
import com.jalneto.firstaudit.ui.activities.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start command: the launcher alias, the real App, the login screen and its picture. */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {

    @Test
    fun startsFromLauncherAndShowsLogin() {
        Backend("start").use { backend ->
            backend.useInApp()
            val app = RuntimeEnvironment.getApplication()
            assertTrue(app is App)
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // The launcher resolves to the alias class, not LoginActivity itself.
            assertEquals("${app.packageName}.Firstaudit", launch.component!!.className)

            val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().visible().get()
            for (id in listOf(R.id.editTxtUserName, R.id.editTxtPassword, R.id.buttonLogin,
                    R.id.buttonConnectionSetting, R.id.imageViewLogoLogin)) {
                assertEquals(View.VISIBLE, login.findViewById<View>(id).visibility)
            }
            // A screenshot file over 1000 bytes is the check that something was rendered.
            assertTrue(screenshot(login, "target/screens/start.png").length() > 1000)
        }
    }
}
