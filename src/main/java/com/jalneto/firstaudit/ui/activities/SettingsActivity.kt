/*
 * Shows the settings screen: the activity sets up a toolbar with an up arrow, locks portrait
 * orientation and, when LoginActivity.hasConfiguration is set, colors the status bar, toolbar and
 * back arrow from configurationModules.colors. The nested SettingsFragment inflates the preference
 * XML and adds click handlers that open the open-source licenses list, open a support URL in a
 * browser and send a debug file through DebugHelper. It also builds the defaultCert choices at
 * runtime from the fields of R.raw, so the list depends on which raw resources are packaged.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.DebugHelper
import kotlinx.android.synthetic.main.activity_settings.*
import org.jetbrains.anko.startActivity
import java.lang.reflect.Field

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.firstAuditSting)

        // configureView runs after setSupportActionBar because it replaces the up indicator of the
        // action bar set just above.
        configureView()
    }

    private fun configureView() {
        //Screen auf Hochformat festlegen
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Without a loaded configuration the theme colors stay; with one, c1 colors the status bar
        // and toolbar, c2 the arrow and c4 the title text.
        if (LoginActivity.hasConfiguration){
            //Statusbar
            changStatusBarColor(configurationModules.colors.c1)

            //Pfeil
            // edit the action bar back icon
            // mutate(): the tint stays on this copy, not on every screen's back arrow.
            ContextCompat.getDrawable(this, R.drawable.ic_action_arrow_back)?.mutate()?.apply {
                setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        configurationModules.colors.c2,
                        BlendModeCompat.SRC_ATOP))
                supportActionBar?.setHomeAsUpIndicator(this)
            }

            //Toolbar
            toolbar.setBackgroundColor(configurationModules.colors.c1)
            toolbar.setTitleTextColor(configurationModules.colors.c4)
        }
    }

    /**
     * Declared without inner, so it holds no reference to the activity and reaches it only through
     * activity or requireActivity().
     */
    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

            setPreferencesFromResource(R.xml.preference_settig, rootKey)

            //Libraries
            val libraries = findPreference<Preference>("osslibrariesbutton")
            // Returning true marks the click as handled; if the fragment is detached, activity is
            // null and nothing opens.
            libraries?.setOnPreferenceClickListener{
                activity?.apply {
                    startActivity<OssLicensesMenuActivity>()
                }
                true
            }

            //TicketSystem
            val preferenceSupport = findPreference<Preference>("preferenceSupportButton")
            preferenceSupport?.setOnPreferenceClickListener{
                // The browser target comes from the newTicketURL string resource, read through the
                // preference's context.
                val url = preferenceSupport.context.getString(R.string.newTicketURL)
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse("https://www.helpdesk.example/")
                browserIntent.data = Uri.parse(url)
                // If no installed app handles ACTION_VIEW for this URL, startActivity throws
                // ActivityNotFoundException.
                startActivity(browserIntent)
                true
            }
            val preferenceDebugModeButton = findPreference<Preference>("preferenceDebugButton")
            preferenceDebugModeButton?.setOnPreferenceClickListener {
                DebugHelper.sendDebugFile(requireActivity(),"error DEBUG_MODE", "DEBUG_MODE")
                 true
            }


            val defaultCert = findPreference<ListPreference>("defaultCert")
            defaultCert?.apply {
                // Reflection over the generated R.raw class yields one static int field per raw
                // resource, named after the file without its extension.
                val listOfCertificatesFields: Array<Field> = R.raw::class.java.fields

                val certificatesTitle: MutableList<CharSequence> = mutableListOf()
                val certificates: MutableList<CharSequence> = mutableListOf()

                // Value -1 is always the first entry and stands for the default certificate; its
                // title falls back to "Standard" when the fragment has no activity.
                val defaultCertificateName: String = activity?.let { it.string(R.string.defaultCertificateName) } ?: "Standard"
                certificatesTitle.add(defaultCertificateName)
                certificates.add("-1")

                listOfCertificatesFields.forEach {field ->
                    val fileName = field.name
                    // Only names ending in xcx, in any case, become entries; e.g. a field
                    // mycertxcx gives the title mycert and, as its value, its resource id as
                    // decimal text.
                    if (fileName.endsWith("xcx", true)) {
                        val replacedFileName =  fileName.replace("xcx", "")

                        certificatesTitle.add(replacedFileName)
                        // getInt reads a static field, so the object passed is ignored; the id is
                        // stored as text because ListPreference values are strings.
                        certificates.add(field.getInt(field).toString())
                    }
                }
                val dummyCertificateName = activity?.let { it.string(R.string.dummyCertificateName) } ?: "Spezial"
                certificatesTitle.add(dummyCertificateName)
                // Value -2 is always last, so the list reads: default, found certificates in field
                // order, then the special entry.
                certificates.add("-2")

                val certificatesTitleArray = certificatesTitle.toTypedArray()
                val certificatesArray = certificates.toTypedArray()

                // entries and entryValues are paired by index; both lists grew in step above, so
                // titles and values stay aligned.
                entries = certificatesTitleArray
                entryValues = certificatesArray
                setDefaultValue( 0 )

            }
        }
    }
}
