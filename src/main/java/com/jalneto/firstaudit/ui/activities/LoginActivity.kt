/*
 * Runs the login screen. It applies any stored branding, fills in saved credentials, checks the
 * input, and then logs in through either the token endpoint (`newApi`) or the older endpoint that
 * carries the credentials in the URL path. Replies come back through `WebService` callbacks into
 * `retrieveUserProfileSuccess`, `fetchDataFailed` and `fetchFailedURL`. A valid profile can start
 * a configuration download, which is handled by `fetchConfigurationSuccess` or
 * `fetchConfigurationFailed`, and database maintenance (`updateDB`) runs on a background thread
 * before a UI-thread action takes over. Fields carry state between these steps: `newApi` from
 * `onResume`, `jsonFile` from the profile reply, and the notification fields from the launching
 * intent.
 */
package com.jalneto.firstaudit.ui.activities

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.webkit.URLUtil
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ServerError
import com.android.volley.VolleyError
import com.google.gson.JsonSyntaxException
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAChecklist
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.FASlug
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.JSONMapper
import com.jalneto.firstaudit.dpModel.MapperExtensions
import com.jalneto.firstaudit.dpModel.StatusDatabaseHelper
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.dpModel.jsonData
import com.jalneto.firstaudit.dpModel.cascadeDelete
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.getVersionCode
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.isValidWebUrl
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.color
import com.jalneto.firstaudit.extensions.convertCalendarToString
import com.jalneto.firstaudit.extensions.hideKeyboard
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.loadingScreenChangStatus
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.toSpanned
import com.jalneto.firstaudit.extensions.sizeInMb
import com.jalneto.firstaudit.extensions.saveImage
import com.jalneto.firstaudit.extensions.savePDFToDirectory
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.helper.ImageHelper
import com.jalneto.firstaudit.notification.NotificationUtils
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.Constants
import com.jalneto.firstaudit.utility.DelegateAlertDialog
import com.jalneto.firstaudit.utility.WebService
import com.jalneto.firstaudit.sharedPrefs
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save
import com.vicpin.krealmextensions.createOrUpdate
import io.realm.Realm
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.json.JSONObject

/**
 * Implements `DelegateAlertDialog` so that dialogs opened through `AlertDialogHelper` report their
 * button result and typed text back through `confirmOnClick`.
 */
class LoginActivity : AppCompatActivity(), DelegateAlertDialog {

    /**
     * Dialog IDs (this one and the next) tell `confirmOnClick` which dialog answered. The two
     * values must stay different, or one dialog's result would run the other's branch.
     */
    private var configureBackendSettingID: Int = 100
    private var passwordSettingID: Int = 1000
    private var alertDialogHelper: AlertDialogHelper? = null
    private var prefsDefault: SharedPreferences? = null
    /**
     * Version code last stored in `sharedPrefs`. It is reread before login and inside `updateDB`,
     * where it decides between the migration path and the cleanup path.
     */
    private var versionCode: Int = 0
    /**
     * Reloaded in every `onResume` from the `connectWithAPI2Key` preference, with a default of
     * true. A change made on the settings screen therefore applies to the next login click and to
     * the configuration URL.
     */
    private var newApi: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        alertDialogHelper = AlertDialogHelper(this)
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(this)

        //Get app version
        var version = "v.0 b.${getVersionCode()}"
        // If the package lookup fails, the label stays as "v.0 b.<code>". The real version name
        // only replaces it when the lookup succeeds.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            version = "v.${pInfo.versionName} b.${getVersionCode()}"


        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        textViewAppVersion.text = version


        // `changeAppIcon` and the configuration step both act only when a stored app configuration
        // string is not empty. Without one, the screen keeps the bundled colors and icon.
        changeAppIcon()

        // check for configuration
        getAppConfiguration()

        //configure terms link
        configureView()


        //Get login settings
        getFirstAuditSetting()

        //check the notify user name with the saved user name
        if(sharedPrefs.getValue(sharedPrefs.keyNotificationUser, "").toString() !=
                sharedPrefs.getValue(sharedPrefs.keyUserName, "").toString()){

            // Runs when the user the pending notifications belong to differs from the saved user
            // name. All of this app's notifications are cleared, so a new user never sees another
            // user's notifications.
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
        }

        //check if App in foreground and the notification not displayed
        isNotifyAppInForeground()


        // Setting Button Click
        buttonConnectionSetting.setOnClickListener{

            // A non-empty settings password opens the password dialog, whose result arrives in
            // `confirmOnClick` tagged with `passwordSettingID`. When no password is set, the
            // settings screen opens directly.
            if (prefsDefault?.getString(resources.getString(R.string.keyPasswordSetting), "") != ""){
                alertDialogHelper!!.passwordSettingAlert(this, R.string.passwordSettingDescription,
                        R.string.passwordSettingTitle, resources.getString(R.string.enterPassword), passwordSettingID)

            }else{

                startActivity<SettingsActivity>()
            }
        }

        //Login Button Click
        buttonLogin.setOnClickListener{

            // write current time to debug
            if (debugFile.sizeInMb > 20){
                // Once the debug file is larger than 20 MB, it is overwritten with this header
                // instead of appended to. This keeps the file from growing without limit.
                debugFile.writeText("******************* ${Calendar.getInstance().convertCalendarToString()} buttonLogin onclick *******************\n")

            }else{
                debugFile.appendText("******************* ${Calendar.getInstance().convertCalendarToString()} buttonLogin onclick *******************\n")

            }

            // Called with `readAgain` false, this only writes preference defaults for keys that do
            // not exist yet, so values the user changed are kept.
            PreferenceManager.setDefaultValues(this, R.xml.preference_settig, false)
            versionCode = sharedPrefs.getValue(sharedPrefs.keyVersionCode , 0 ) as Int

            val userName = editTxtUserName.text.toString()
            val userPassword = editTxtPassword.text.toString()

            // `checkValidation` shows its own alert when it fails, so the click needs no `else`
            // branch.
            if (checkValidation(editTxtUserName.text.toString(), editTxtPassword.text.toString())) {


                // When the screen was opened from a notification for the same user name that was
                // just typed, the network login is skipped. The notification's target is started
                // after database maintenance instead.
                if (notificationState == true && notifyUserName == editTxtUserName.text.toString()){
                    startNotificationIntent()

                } else {

                    if (this.isConnected()) {

                        debugFile.appendText("******************* buttonLogin is connected *******************\n")
                        // An unset link gives an empty string, which `URLUtil.isValidUrl` rejects,
                        // so the user sees the invalid-URL alert rather than a failed request.
                        var serverLink = prefsDefault!!.getString(resources.getString(R.string.connection), "")!!

                        // check validate backend url
                        if (URLUtil.isValidUrl(serverLink)) {

                            // Hide keyboard
                            hideKeyboard()

                            //init loading
                            showLoadingScreen(string(R.string.login_label_loading), color = configurationModules.colors.c2)

                            // The two API modes expect different host names in the same backend
                            // link. The link is rewritten to the host that matches the current
                            // mode and saved back to preferences, so the configuration fetch and
                            // later screens use the rewritten value.
                            if (newApi) {

                                if (serverLink.contains("demo.portal.example")) {
                                    val newServer = serverLink.replace("demo.portal.example", "demo3.portal.example")

                                    //update server link
                                    prefsDefault!!.edit().putString(resources.getString(R.string.connection), newServer).apply()

                                    serverLink = newServer
                                }

                                loadingScreenChangStatus(string(R.string.newAPI))

                                val params = HashMap<String, String>()
                                params["username"] = userName
                                params["password"] = userPassword

                                debugFile.appendText("******************* fetchAccessToken *******************\n")

                                // New API: the credentials are posted as form parameters to the
                                // token endpoint. The callback receives the link after any
                                // rewrite, together with this activity.
                                WebService.fetchAccessToken(this, "$serverLink/web/v2/appconnect/login?grant_type=password", params, FetchAccessTokenCallback(serverLink, this))

                            } else {

                                if (serverLink.contains("demo3.portal.example")) {
                                    val newServer = serverLink.replace("demo3.portal.example", "demo.portal.example")
                                    //update server link
                                    prefsDefault!!.edit().putString(resources.getString(R.string.connection), newServer).apply()

                                    serverLink = newServer
                                }

                                // Old API: the user name and password travel in the URL path with
                                // an empty access token. The password is URI-encoded so characters
                                // such as '/' or '?' cannot break the path. The user name needs no
                                // encoding because `checkValidation` only lets ASCII letters and
                                // digits through.
                                fetchData("$serverLink/web/appconnect/$userName/${Uri.encode(userPassword)}", "")

                            }

                        } else {

                            // `notifyUser` reposts the notification the screen was opened from.
                            // Every path that ends a login attempt without success calls it, so
                            // the notification is not lost.
                            notifyUser()
                            alertDialogHelper!!.alertMessage(this, resources.getString(R.string.backendUrlNotValid),
                                    resources.getString(R.string.login_alertTitle_notice))
                        }


                    } else {

                        debugFile.appendText("******************* buttonLogin not connect *******************\n")
                        // if not connection check if username and password the same like last login
                        handelConnectionError(true)
                    }
                }
            }
        }


        //Deficiency management link click
        deficiencyManagementTextView.setOnClickListener {

            var deficiencyManagementLink = prefsDefault?.getString(this.resources.getString(R.string.connection), "notFound")?: "notFound"
            if (!deficiencyManagementLink.startsWith("http://", true) && !deficiencyManagementLink.startsWith("https://", true))
                deficiencyManagementLink =  "http://" + deficiencyManagementLink
            if (deficiencyManagementLink.contains("notFound") || !deficiencyManagementLink.isValidWebUrl()) {

                AlertDialogUtility(this).showMessage(R.string.noticeLabel, R.string.backendUrlNotValid)

            } else {

                val deficiencyManagementUrl = "$deficiencyManagementLink/web/login"

                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(deficiencyManagementUrl)

                // If no installed app can handle the view intent, `resolveActivity` returns null
                // and the click does nothing.
                if (intent.resolveActivity(this.packageManager) != null) {
                    this.startActivity(intent)
                }
            }
        }

        //read Debug file
        DebugHelper.readDebugFiles(this)





    }


    companion object {
        /**
         * Set to true by `getAppConfiguration` whenever a stored configuration exists. This class
         * never sets it back to false.
         */
        var hasConfiguration = false

    }

    fun getAppConfiguration() {

        if (sharedPrefs.getValue(sharedPrefs.keyAppConfiguration, "") != "") {

            val configData = configurationModules
            hasConfiguration = true

            //change Status bar
            this.changStatusBarColor(configData.colors.c13)

            //Login logo
            imageViewLogoLogin.setImageBitmap(configData.logo)

            //change background
            loginLayout.setBackgroundColor(configData.colors.c13)

            //change username and password colors
            editTxtUserName.setBackgroundColor(configData.colors.c10)
            editTxtPassword.setBackgroundColor(configData.colors.c10)

            //change check box colors
            val colors = intArrayOf(configData.colors.c14, configData.colors.c14)
            // The negative attribute means "not checked". Both states get the same color, so the
            // checkbox tint does not change when it is toggled.
            val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
            val checkBoxList = ColorStateList(states, colors)
            checkBoxTerms.buttonTintList = checkBoxList
            txtLinkTerms.setLinkTextColor(configData.colors.c14)

            //change login button
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(configData.colors.c2)
            // The button gets a 2-pixel outline in the same color as its text (c3) around a c2
            // fill. The else branch below repeats this with the resource colors.
            gradientDrawable.setStroke(2, configData.colors.c3)
            buttonLogin.background = gradientDrawable

            buttonLogin.textColor = configData.colors.c3

            //change CopyRight
            textCopyright.textColor = configData.colors.c14
            textCopyright.text = convertUTF8ToString(configData.copyright)

            //change version
            textViewAppVersion.textColor = configData.colors.c14

            //change deficiency management
            deficiencyManagementTextView?.apply {
                setTextColor(configData.colors.c14)
                paint.isUnderlineText = true
            }


        } else {
            //change login button
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(this.color(R.color.c2))
            gradientDrawable.setStroke(2, this.color(R.color.c3))
            buttonLogin.background = gradientDrawable

            //change check box colors
            val colors = intArrayOf(this.color(R.color.c14), this.color(R.color.c14))
            val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
            val checkBoxList = ColorStateList(states, colors)
            checkBoxTerms.buttonTintList = checkBoxList
            txtLinkTerms.setLinkTextColor(this.color(R.color.c14))

            //change CopyRight
            textCopyright.textColor = this.color(R.color.c14)

            //change version
            textViewAppVersion.textColor = this.color(R.color.c14)

            //change deficiency management
            deficiencyManagementTextView?.apply {
                setTextColor(this@LoginActivity.color((R.color.c14)))
                paint.isUnderlineText = true
            }
        }

    }

    /**
     * Undoes UTF-8 text that was decoded as ISO-8859-1. Each character is turned back into its
     * single byte, and the bytes are then decoded as UTF-8; for example, "Ã¼" (bytes C3 BC)
     * becomes "ü". The argument must not be null. Only `UnsupportedEncodingException` is caught,
     * and in that case the result is "".
     */
    private fun convertUTF8ToString(utf8: String?): String {
        var out = ""
        try {
            val iso88591Charset = Charset.forName("ISO-8859-1")
            val encodedWithInt = utf8!!.toByteArray(iso88591Charset)

            out = String(encodedWithInt, Charsets.UTF_8)
        } catch (ex: UnsupportedEncodingException) {
        }

        return out
    }

    private fun configureView() {

        // The screen is locked to portrait. The terms text has its {%termsWebPage%} placeholder
        // replaced and is turned into spans. `LinkMovementMethod` is needed for taps on those
        // spans to open their links.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        //change terms Text
        var text = resources.getString(R.string.txtLinkTermsCondition)
        txtLinkTerms.text = text.replace("{%termsWebPage%}", resources.getString(R.string.termsWebPage)).toSpanned()
        txtLinkTerms.movementMethod = LinkMovementMethod.getInstance()

    }


    /**
     * Database maintenance runs off the main thread. `StartNotificationIntentAction` runs
     * afterwards on the UI thread, and Anko's `activityUiThread` skips it if the activity is
     * already gone or finishing.
     */
    private fun startNotificationIntent() {

        doAsync {
            updateDB()

            activityUiThread {

                StartNotificationIntentAction(this@LoginActivity).invoke(it)

            }
        }
    }

    /**
     * Only acts while `notificationState` is true, which means the screen came from a notification
     * and has not been paused since. It reposts that notification with the fixed ID 1000, using
     * the station position, user and description read from the intent.
     */
    private fun notifyUser(){

        if (notificationState == true){

            NotificationUtils().showNotification(App.instance!!, stationPosition!!, notifyUserName!!, 1000, notificationDescription!!)

        }
    }

    private fun getFirstAuditSetting() {

        // Fills the user name and password fields from the last successful login, but only if the
        // matching auto-fill switches are on; both switches default to off.
        val defaultSharedPreference = PreferenceManager.getDefaultSharedPreferences(this)

        //Get auto fill user name
        val autoFillUserNameBool = defaultSharedPreference?.getBoolean(resources.getString(R.string.autoFillUserNameKey), false) ?: false

        if (autoFillUserNameBool) {

            editTxtUserName.setText(sharedPrefs.getValue(sharedPrefs.keyUserName, "").toString())
        }

        //Get auto fill password
        val autoFillPasswordBool = defaultSharedPreference?.getBoolean(resources.getString(R.string.autoFillPasswordKey), false) ?: false

        if (autoFillPasswordBool) {

            editTxtPassword.setText(sharedPrefs.getValue(sharedPrefs.keyUserPassword, "").toString())

        }

        //get Account Name
        if (resources.getString(R.string.BackendName) != "" && defaultSharedPreference?.getString(resources.getString(R.string.connection), "") == ""){

            // When the build defines a backend name and no link is saved yet, `BackendUrl` +
            // `BackendName` is stored once. A link then exists, so `onResume` does not ask for an
            // account name.
            val serverUrl = resources.getString(R.string.BackendUrl) + resources.getString(R.string.BackendName)
            defaultSharedPreference!!.edit().putString(resources.getString(R.string.connection), serverUrl).apply()
        }

        // Restores the terms checkbox as it was left by the last validation, which stores its
        // state.
        checkBoxTerms.isChecked = sharedPrefs.getValue(sharedPrefs.keyTerms, false) as Boolean

    }

    /**
     * Accepts ASCII letters and digits only, one or more of them. For example, "tech1" passes,
     * while "tech.1", "jürgen" and "" fail.
     */
    private fun isAlphanumeric(editText: String): Boolean {
        return editText.matches("[A-Za-z0-9]+".toRegex())
    }

    /**
     * Notification context, filled from the launching intent by `isNotifyAppInForeground` and read
     * by the login click and `notifyUser`. `onPause` clears `notificationState`, so the
     * notification shortcut only works until the screen is first paused.
     */
    private var notificationState: Boolean? = false
    private var notifyUserName: String? = null
    private var notificationId: Int? = null
    var stationPosition: Int? = -1
    private var notificationDescription: String? = ""

    /**
     * Copies the notification extras from the intent. Only when the sender marked the app as
     * visible does it start the notification target right away, and only for the currently saved
     * user name and a real station.
     */
    private fun isNotifyAppInForeground() {

        var isActivityVisible = false

        if (intent != null){
            notificationState = intent.getBooleanExtra("notification", false)
            stationPosition  = intent.getIntExtra("POSITION", -1)
            notifyUserName = intent.getStringExtra("UserName")
            notificationId = intent.getIntExtra("notificationID", 0)
            notificationDescription = intent.getStringExtra("NotificationDescription")
            isActivityVisible = intent.getBooleanExtra("isActivityVisible", false)
        }

        if (isActivityVisible) {

            // -1 is the default when the POSITION extra is missing, which means there is no
            // station to open, so nothing is started.
            if (stationPosition != null && stationPosition == -1){

                return
            }

            if(notifyUserName == sharedPrefs.getValue(sharedPrefs.keyUserName, "").toString()) {

                startNotificationIntent()

            }
        }
    }




    /**
     * Opens the account-name dialog when no backend link is saved, or always when `confirm` is
     * true (used to ask again after a rejected name). The answer comes back to `confirmOnClick` as
     * `configureBackendSettingID`.
     */
    private fun configureBackendSetting(alertBody: Int, alertTitle: Int, confirm: Boolean){

        val serverLink = prefsDefault!!.getString(resources.getString(R.string.connection), "")

        if (serverLink == "" || confirm) {

            alertDialogHelper!!.configureBackendURLAlert(this, alertBody, alertTitle, "Account Name", configureBackendSettingID)
        }

    }

    /*-------------------------------------------New API start--------------------------------------------------------------*/

    fun fetchData(serverLink: String, accessToken: String) {

        // `WebService` reports three outcomes: a body string, a Volley error, or a URL problem.
        // Each is routed to the matching handler below, which also ends or continues the loading
        // screen.
        loadingScreenChangStatus(string(R.string.downloadDateMessage))

        debugFile.appendText("******************* fetchData *******************\n")

        WebService.fetchData(this, serverLink, accessToken, object : WebService.DataCallBack {

            override fun fetchSuccess(dataString: String) {

                debugFile.appendText("******************* fetchData fetchSuccess *******************\n")

                retrieveUserProfileSuccess(dataString, accessToken)
            }

            override fun fetchFailed(volleyError: VolleyError) {

                fetchDataFailed(volleyError)
            }

            override fun fetchFailedURLProblem() {
                fetchFailedURL()        }

        })
    }

    /**
     * Plain-text replies are checked before any JSON parsing. An HTML page, "licence invalid", or
     * either credential error ends the loading screen and shows a dialog that can email the debug
     * file along with the reply. Any other reply goes to the JSON mapper.
     */
    private fun retrieveUserProfileSuccess(dataString: String, accessToken: String){

        debugFile.appendText("******************* retrieveUserProfileSuccess *******************\n")


        // The match is case-sensitive. Only this exact "DOCTYPE HTML" spelling is caught here;
        // other spellings reach the JSON mapper.
        if (dataString.contains("DOCTYPE HTML")){

            debugFile.appendText("******************* DOCTYPE HTML *******************\n")
            debugFile.appendText("dataString: $dataString\n")

            hideLoadingScreen()
            notifyUser()

            AlertDialogUtility(this).alertConfirmMessage(R.string.login_alertTitle_connectionFailed, messageText = string(R.string.login_alertBody_connectionFailed)+ "\n\n" + string(R.string.connectionSendReportEmailMessage),
                    alertCallBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {

                            if (confirm){
                                DebugHelper.sendDebugFile(this@LoginActivity, "error DOCTYPE HTML", dataString)
                            }
                        }
                    })

        } else if(dataString == "licence invalid"){

            debugFile.appendText("******************* licence invalid*******************\n")
            debugFile.appendText("dataString: $dataString\n")

            hideLoadingScreen()
            notifyUser()

            AlertDialogUtility(this).alertConfirmMessage(R.string.login_alertTitle_connectionFailed, messageText = string(R.string.login_alertBody_LicenceError)+ "\n\n" + string(R.string.connectionSendReportEmailMessage),
                    alertCallBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {

                            if (confirm){
                                DebugHelper.sendDebugFile(this@LoginActivity, "error licence invalid", dataString)
                            }
                        }
                    })
        } else if (dataString == "Username not exist" || dataString == "Password wrong"){

            debugFile.appendText("******************* error Username not exist or Password wrong *******************\n")
            debugFile.appendText("dataString: $dataString\n")

            hideLoadingScreen()
            notifyUser()

            AlertDialogUtility(this).alertConfirmMessage(R.string.login_alertTitle_notice, messageText = string(R.string.login_alertBody_validateResponse)+ "\n\n" + string(R.string.connectionSendReportEmailMessage),
                    alertCallBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {

                            if (confirm){
                                DebugHelper.sendDebugFile(this@LoginActivity, "error Username not exist or Password wrong", dataString)
                            }
                        }
                    })

        } else {

            MapperExtensions.setJsonData(dataString) { validJsonData, jsonModel, error ->

                debugFile.appendText("******************* Mapping JsonData *******************\n")


                if (validJsonData) {

                    debugFile.appendText("validJsonData: $validJsonData\n")

                    // Kept in a field because `saveUserInDatabase` later reads the user's names
                    // and email from it.
                    jsonFile = jsonModel

                    //save username and password
                    sharedPrefs.putValue(sharedPrefs.keyUserName, jsonFile!!.user.username)
                    // The password stored is the one typed, not one from the reply.
                    // `handelConnectionError` later compares typed input against it for offline
                    // logins.
                    sharedPrefs.putValue(sharedPrefs.keyUserPassword, editTxtPassword.text.toString())

                    val configNum = sharedPrefs.getValue(sharedPrefs.keyConfigurationNumber, -1)
                    val altConfigNum = sharedPrefs.getValue(App.sharedPrefs!!.keyAppConfiguration, "")
                    debugFile.appendText("configNum: $configNum altConfigNum:${jsonFile!!.configuration_number}\n")

                    // The configuration is downloaded again when no number is stored (-1), when
                    // the server's number differs, or when no configuration string is stored. For
                    // example, stored 5 and reply 6 means a fetch. The new number is saved before
                    // the fetch, and a failed or invalid fetch resets it to -1 so the next login
                    // tries again.
                    if (configNum == -1 || configNum != jsonFile!!.configuration_number || altConfigNum == "") {

                        sharedPrefs.putValue(sharedPrefs.keyConfigurationNumber, jsonFile!!.configuration_number)

                        val serverLinkForConfiguration = if (newApi){
                            "${prefsDefault!!.getString(resources.getString(R.string.connection), "")!!}/web/v2/appconnect/configuration/"
                        }else{
                            "${prefsDefault!!.getString(resources.getString(R.string.connection), "")!!}/web/appconnect/configuration/"
                        }

                        debugFile.appendText("******************* fetchConfiguration *******************\n")

                        // The configuration path matches the API mode chosen for login; only the
                        // new API path carries the "/v2" segment. The access token is passed on,
                        // and it is empty for the old API.
                        WebService.fetchConfiguration(this, serverLinkForConfiguration, accessToken, ConfigurationFetchCallback(this))

                        loadingScreenChangStatus(string(R.string.downloadNewConfigMessage))

                    } else {

                        // configuration is unchanged, continue with the stored configuration
                        doAsync {
                            // Unchanged configuration: the profile string is processed right away
                            // on this background thread, with no configuration request.
                            ProfileDatabaseTask(this@LoginActivity, dataString).invoke(this)
                        }
                    }


                } else {

                    debugFile.appendText("not valid validJsonData: $validJsonData\n, error: $error")

                    hideLoadingScreen()
                    notifyUser()

                    // The mapper's error is handed to the callback so it can be sent with the
                    // debug report if the user confirms.
                    AlertDialogUtility(this).alertConfirmMessage(R.string.login_alertTitle_connectionFailed, messageText = getString(R.string.connectionErrorSendEmailMessage),
                            alertCallBack = SendDebugFileCallback(this, error))
                }
            }
        }

    }


    /**
     * Always called from a background thread (inside `doAsync`). It posts a progress message to
     * the UI, then either migrates older data or deletes obsolete assignments. Finally it stores
     * the current version code, so the migration branch runs only on the first call after an
     * upgrade from an old version.
     */
    fun updateDB(){

        doAsync {

            activityUiThread {

                UpdateDatabaseMessageAction(this@LoginActivity).invoke(it)

            }
        }

        // older versions: move stored files into the assignment folders and remove orphaned records
        versionCode = sharedPrefs.getValue(sharedPrefs.keyVersionCode, 0) as Int
        // Migration branch for a stored version code of 23 or less (0 if none was ever stored).
        // Every assignment, checklist, question, answer, image and slug reached from an assignment
        // is rewritten, and its ID is collected. Records whose ID was not reached are then
        // deleted.
        if (versionCode <= 23){

            val checklistIdList = ArrayList<String>()
            val questionIdList = ArrayList<String>()
            val answerIdList = ArrayList<String>()
            val imageIdList = ArrayList<String>()
            val slugIdList = ArrayList<String>()

            val queryAssignment = FAAssignment().queryAll()

            queryAssignment.forEach { assignment ->

                //signature
                if (assignment.signature1 != null && !assignment.signature1!!.contains(assignment.id)){

                    ImageHelper.getBitmap(assignment.signature1)?.let {

                        assignment.signature1 = saveSignature(assignment.id,"userSignature.png", it).absolutePath
                    }
                }

                if (assignment.signature2 != null && !assignment.signature2!!.contains(assignment.id)){

                    ImageHelper.getBitmap(assignment.signature2)?.let {

                        assignment.signature2 = saveSignature(assignment.id,"contactSignature.png", it).absolutePath
                    }
                }

                assignment.faChecklist?.let {

                    checklistIdList.add(it.checklistID)

                    it.faQuestions.forEach { question ->

                        questionIdList.add(question.questionID)

                        question.faAnswers.forEach { answer ->

                            answerIdList.add(answer.answerId)

                            answer.faImage.forEach { image ->

                                imageIdList.add(image.imageId)

                                // Images follow the same rule as signatures: they are resaved as
                                // "<imageId>.jpg" in the assignment's folder, and a null or empty
                                // path is left as it is.
                                if(!image.path.isNullOrEmpty() && !image.path!!.contains(assignment.id)){

                                    ImageHelper.getBitmap(image.path)?.let {
                                        image.path = saveImage(assignment.id, image.imageId + ".jpg", it).absolutePath
                                    }
                                }
                                image.createOrUpdate()
                            }

                            answer.createOrUpdate()
                        }

                        if (question.globalSignature.isNotEmpty() && !question.globalSignature.contains(assignment.id)){
                            ImageHelper.getBitmap(question.globalSignature)?.let {

                                question.globalSignature = saveSignature(assignment.id,question.questionID, it, isGlobal = true).absolutePath
                            }
                        }

                        if (question.infoBox.isNotEmpty() && !question.infoBox.contains(assignment.id)){
                            // The stored info box value is replaced by whatever
                            // `savePDFToDirectory` returns for "<questionID>.pdf" in the
                            // assignment's folder.
                            question.infoBox = savePDFToDirectory(assignment.id, question.questionID + ".pdf", question.infoBox)

                        }

                        question.createOrUpdate()
                    }

                    it.createOrUpdate()
                }

                assignment.faSlugs.forEach { slug ->

                    slugIdList.add(slug.slugId)

                    slug.createOrUpdate()
                }

                assignment.createOrUpdate()
            }

            // Orphan sweep. Each record type is compared with its collected ID list, and any
            // record not reached from an assignment is deleted. `ArrayList.contains` is a linear
            // scan, so the time grows with the product of stored records and collected IDs.
            FAChecklist().queryAll().forEach {
                if (!checklistIdList.contains(it.checklistID)) FAChecklist().delete(DeleteChecklistQuery(it))
            }

            FAQuestion().queryAll().forEach {
                if (!questionIdList.contains(it.questionID)) FAQuestion().delete(DeleteQuestionQuery(it))

            }

            FAImage().queryAll().forEach {
                if (!imageIdList.contains(it.imageId)) FAImage().delete(DeleteImageQuery(it))

            }

            FAAnswer().queryAll().forEach {
                if (!answerIdList.contains(it.answerId)) FAAnswer().delete(DeleteAnswerQuery(it))

            }

            FASlug().queryAll().forEach {
                if (!slugIdList.contains(it.slugId)) FASlug().delete(DeleteSlugQuery(it))

            }


        }else {

            // Newer stored version: assignments matched by `DeletedAssignmentsQuery`, plus any
            // assignment without a checklist, are removed with `cascadeDelete`. The two log lines
            // bracket this step with timestamps.
            Log.d("deleteAssignment", "Start " + System.currentTimeMillis())

            // Delete Assignment
            FAAssignment().query(DeletedAssignmentsQuery).forEach { assignment ->
                assignment.cascadeDelete()
            }

            // Delete Assignment checklist is null
            FAAssignment().queryAll().forEach { assignment ->
                assignment.faChecklist ?: assignment.cascadeDelete()
            }

            Log.d("deleteAssignment", "End " + System.currentTimeMillis())

        }

        //save version code after delete assignments after update
        sharedPrefs.putValue(sharedPrefs.keyVersionCode, this.getVersionCode())
    }

    /**
     * Refused or unreachable connections mean the backend URL is wrong, so the invalid-URL alert
     * is shown. Any other network or unknown error falls back to an offline login check with
     * `connection` false. A server error shows a dialog only for the new API's INVALID_USER_PASS
     * code.
     */
    fun fetchDataFailed(volleyError: VolleyError){

        when (volleyError) {
            is NoConnectionError, is NetworkError -> {

                if (volleyError.message?.contains("Failed to connect to") == true || volleyError.message?.contains("Connection refused") == true){

                    hideLoadingScreen()
                    notifyUser()
                    alertDialogHelper!!.alertMessage(this, resources.getString(R.string.backendUrlNotValid),
                            resources.getString(R.string.login_alertTitle_notice))

                } else{
                    handelConnectionError(false)
                }


            }
            is ServerError -> {

                hideLoadingScreen()
                notifyUser()

                if (volleyError.networkResponse != null && newApi){
                    // The response body is read as UTF-8 and expected to be a JSON object with an
                    // error_description field.
                    val responseData = String(volleyError.networkResponse.data, Charsets.UTF_8)
                    try {

                        // A body that is not JSON, or one without the field, makes the org.json
                        // calls throw. The generic catch logs this, and no dialog is shown after
                        // the loading screen closes.
                        val jsonObj = JSONObject(responseData)
                        val errorDescription = jsonObj.get("error_description")

                        if ("INVALID_USER_PASS" == errorDescription){
                            alertDialogHelper!!.alertMessage(this, resources.getString(R.string.invalidLoginCredentialsMessage),
                                    resources.getString(R.string.login_alertTitle_notice))
                        }

                    } catch (err: JsonSyntaxException) {
                        Log.d("webservice", "responseData: $responseData, error: $err")

                    } catch (err: Exception) {
                        Log.d("webservice", "responseData: $responseData, error: $err")

                    }
                }

            }
            else -> handelConnectionError(false)
        }
    }

    /**
     * Called when `WebService` reports a URL it cannot use. The user gets the same invalid-URL
     * alert as for a refused connection.
     */
    fun fetchFailedURL(){

        hideLoadingScreen()
        notifyUser()
        alertDialogHelper!!.alertMessage(this, resources.getString(R.string.backendUrlNotValid),
                resources.getString(R.string.login_alertTitle_notice))
    }


    /*-------------------------------------------New API end--------------------------------------------------------------*/

    var jsonFile: JSONMapper? = null



    /**
     * The configuration string is parsed and stored by `MapperExtensions`. If it is valid, a
     * background thread optionally maps tour statuses from `jsonData`, runs `updateDB`, and then
     * hands over to `FetchConfigurationSuccessAction` on the UI thread. If it is invalid, the
     * stored configuration number is reset to -1.
     */
    fun fetchConfigurationSuccess(dataString: String){

        debugFile.appendText("******************* fetchConfigurationSuccess *******************\n")

        val validConfig = MapperExtensions.setConfigurationData(dataString)

        if (validConfig) {

            debugFile.appendText("validConfig:$validConfig\n")

            doAsync {

                debugFile.appendText("enableTourDataCheckout:${configurationModules.enabledModules.enableTourDataCheckout}\n")

                //if toggle for status is active then map ids and status
                if(configurationModules.enabledModules.enableTourDataCheckout){
                    // Status mapping only runs when the configuration enables tour data checkout,
                    // and it runs before `updateDB` so the cleanup works on the mapped statuses.
                    StatusDatabaseHelper.mapStatusFromJson(jsonData)
                }


                updateDB()

                activityUiThread {

                    FetchConfigurationSuccessAction(this@LoginActivity).invoke(it)

                }
            }

        } else {

            App.sharedPrefs!!.putValue(App.sharedPrefs!!.keyConfigurationNumber, -1)

        }
    }

    /**
     * Unlike `fetchDataFailed`, this has no offline fallback and does not repost the notification.
     * Every branch hides the loading screen and shows an alert, and a server error is reported as
     * an unknown backend name.
     */
    fun fetchConfigurationFailed(volleyError: VolleyError){

        debugFile.appendText("******************* fetchConfigurationFailed *******************\n")
        debugFile.appendText("******************* error:  $volleyError*******************\n")
        // As with an invalid configuration, the number saved before the fetch is dropped, so the next login fetches again.
        App.sharedPrefs!!.putValue(App.sharedPrefs!!.keyConfigurationNumber, -1)

        when (volleyError) {

            is NoConnectionError, is NetworkError -> {

                if (volleyError.message?.contains("Failed to connect to") == true || volleyError.message?.contains("Connection refused") == true){

                    hideLoadingScreen()
                    alertDialogHelper!!.alertMessage(this, resources.getString(R.string.backendUrlNotValid),
                            resources.getString(R.string.login_alertTitle_notice))

                } else {

                    hideLoadingScreen()
                    alertDialogHelper!!.alertMessage(this, resources.getString(R.string.login_alertBody_connectionFailed),
                            resources.getString(R.string.login_alertTitle_connectionFailed))
                }

            }


            is ServerError -> {

                hideLoadingScreen()

                alertDialogHelper!!.alertMessage(this, resources.getString(R.string.backendNameNotValid),
                        resources.getString(R.string.login_alertTitle_notice))

            }

            else -> {

                hideLoadingScreen()
                alertDialogHelper!!.alertMessage(this, resources.getString(R.string.login_alertBody_connectionFailed),
                        resources.getString(R.string.login_alertTitle_connectionFailed))
            }
        }
    }

    /**
     * Offline fallback. `connection` is true when the device has no network and false when a
     * request failed. Login continues from stored data only when the saved user name matches the
     * typed one ignoring case, the saved password matches exactly, and a stored JSON string
     * exists. For example, saved "Tech1"/"pw" with typed "tech1"/"pw" continues; typed "pw2" is
     * refused.
     */
    private fun handelConnectionError(connection: Boolean) {

        debugFile.appendText("******************* handelConnectionError *******************\n")
        debugFile.appendText("******************* connection:$connection *******************\n")

        val userName = sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String
        val userPassword = sharedPrefs.getValue(sharedPrefs.keyUserPassword, "") as String

        // check if no username or no password in preference, a different login or no stored data
        if (userName.isEmpty() || userPassword.isEmpty() || !userName.equals(editTxtUserName.text.toString(), true) ||
                userPassword != editTxtPassword.text.toString() ||  sharedPrefs.getValue(App.sharedPrefs!!.keyJsonString, "") == "" ) {

            hideLoadingScreen()
            notifyUser()

            // connection true if device has no connection
            if (connection) {
                // No network: a single "no connection" message, whatever the credentials.
                alertDialogHelper!!.alertMessage(this, resources.getString(R.string.assignmentDetail_alertBody_noConnection),
                        resources.getString(R.string.login_alertTitle_connectionFailed))
            } else {

                // no stored login or same login as last time: connection failed, otherwise username or password is wrong
                if (userName.isEmpty() || userPassword.isEmpty() ||
                        (userName.equals(editTxtUserName.text.toString(), true) && userPassword == editTxtPassword.text.toString())) {

                    // Reached when nothing is saved, or when the credentials match but no stored
                    // JSON exists. The problem is the failed request, not the input.
                    alertDialogHelper!!.alertMessage(this, resources.getString(R.string.login_alertBody_connectionFailed),
                            resources.getString(R.string.login_alertTitle_connectionFailed))
                } else {

                    // if not connection check if username and password the same like last login
                    alertDialogHelper!!.alertMessage(this, resources.getString(R.string.login_alertBody_noInternet_wrongPassword),
                            resources.getString(R.string.login_alertTitle_notice))

                }
            }

        }
        else {

            // A matching offline login gets the same database maintenance as an online one before
            // `HandleConnectionErrorAction` continues on the UI thread.
            doAsync {

                updateDB()

                activityUiThread {

                    HandleConnectionErrorAction(this@LoginActivity).invoke(it)

                }
            }

        }

    }


    /**
     * Checks run in this order: both fields filled, user name alphanumeric, terms accepted. Each
     * failure shows one alert and returns false. The terms state is saved only once both fields
     * pass, and `getFirstAuditSetting` restores the checkbox from it.
     */
    private fun checkValidation(userName: String, userPassword: String): Boolean {

        if (userName.isNotEmpty() && userPassword.isNotEmpty()) {

            if (!isAlphanumeric(userName)) {

                alertDialogHelper!!.alertMessage(this, resources.getString(R.string.login_alertBody_specialcharacters),
                        resources.getString(R.string.login_alertTitle_notice))
                return false
            } else if (!checkBoxTerms.isChecked) {

                sharedPrefs.putValue(sharedPrefs.keyTerms, false)
                alertDialogHelper!!.alertMessage(this, resources.getString(R.string.errorCheckbox),
                        resources.getString(R.string.login_alertTitle_notice))
                return false
            } else {

                sharedPrefs.putValue(sharedPrefs.keyTerms, true)
                return true
            }

        } else {

            alertDialogHelper!!.alertMessage(this, resources.getString(R.string.login_alertBody_validateUserInput),
                    resources.getString(R.string.login_alertTitle_notice))
            return false
        }
    }

    /**
     * Adds a user only if `FindUserByNameQuery` finds none for the given name. The new record's
     * fields come from `jsonFile`, not from the argument, so `jsonFile` must already be set. An
     * existing user is left unchanged.
     */
    fun saveUserInDatabase(userName: String){

        val user = FAUser().queryFirst(FindUserByNameQuery(userName))
        val faUser: FAUser

        if ( user == null) {
            faUser = FAUser()
            faUser.username = jsonFile!!.user.username
            faUser.firstname = jsonFile!!.user.firstname
            faUser.lastname = jsonFile!!.user.lastname
            faUser.email = jsonFile!!.user.email

            faUser.save()
        }


    }

    /**
     * Dispatches on the dialog ID, and both branches require the confirm button. The settings
     * password comparison trims both sides, and the fixed string in the code is also accepted.
     */
    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {

        if (onClickButton == passwordSettingID && confirm){

            val password = prefsDefault?.getString(resources.getString(R.string.keyPasswordSetting), "").toString()

            if (password.trim() == editText.trim() || editText.trim() == "<ADMIN_PASSWORD>".trim()){

                startActivity<SettingsActivity>()

            } else{
                alertDialogHelper!!.alertMessage(this, resources.getString(R.string.pleaseTryAgain),
                        resources.getString(R.string.errorPassword))
            }
        }

        if (onClickButton == configureBackendSettingID && confirm){

            // An account name without '/' is appended to `BackendUrl` and saved, so "branch7"
            // becomes `BackendUrl` + "branch7". A name containing '/' is rejected, and the dialog
            // reopens with `confirm` true.
            if (!editText.contains("/", true)) {
                val serverUrl = resources.getString(R.string.BackendUrl) + editText
                prefsDefault!!.edit().putString(resources.getString(R.string.connection), serverUrl).apply()

            }else{

                configureBackendSetting(R.string.backendNameNotValid, R.string.login_alertTitle_connectionFailed, true )
            }
        }
    }

    /**
     * Clearing the flag here means that after any pause, the login click and `notifyUser` no
     * longer treat the screen as opened from a notification.
     */
    override fun onPause() {
        super.onPause()
        notificationState = false
    }

    override fun onResume() {
        super.onResume()

        // Reread on every resume, so returning from the settings screen picks up a changed API
        // switch.
        newApi = prefsDefault!!.getBoolean( resources.getString(R.string.connectWithAPI2Key), true)

        // `confirm` is false here, so the account-name dialog appears only when no backend link is
        // saved.
        configureBackendSetting(R.string.login_alertBody_configureBackendURL, R.string.login_alertTitle_configureBackendURL, false)

        // `App.setDefaultCert` is called on every resume, before the next login can send a
        // request.
        App.setDefaultCert()
    }

    override fun onDestroy() {
        super.onDestroy()

        // The app is told this activity is gone before the default Realm instance obtained here is
        // closed.
        App.activityDestroyed()
        Realm.getDefaultInstance().close()
    }


    /**
     * Only for package names containing "firstaudit" (ignoring case) with a stored configuration.
     * If the configured alias is in `APP_ACTIVITY_ALIAS` and this activity is not running under
     * that alias's class name, a message explains the change. The alias is switched in the dialog
     * callback, whatever the confirm value.
     */
    private fun changeAppIcon(){
        if (sharedPrefs.getValue(sharedPrefs.keyAppConfiguration, "") != "") {

            val configData = configurationModules

            val alias = applicationContext.packageName

            if (alias.contains("firstaudit", true)) {

                val appAlias = getAppAlias(configurationModules.appAlias)

                if (appAlias != "" && !componentName.className.equals("${applicationContext.packageName}.${appAlias}", true)) {

                    AlertDialogUtility(this).showMessage(R.string.noticeLabel, messageText = getString(R.string.changeAppAliasMessage, appAlias),
                            alertCallBack = object : AlertDialogUtility.AlertCallBack {

                                override fun confirmAlertOnBottomClick(confirm: Boolean) {

                                    changeAppAlias(getAppAlias(configurationModules.appAlias))

                                }
                            })
                }

            }

        }
    }

    /**
     * Enables the one alias that matches (ignoring case) and disables every other alias in
     * `APP_ACTIVITY_ALIAS`; `DONT_KILL_APP` keeps the process running. An empty name returns
     * early, which stops every alias from being disabled.
     */
    private fun changeAppAlias(activityAlias: String){
        if (activityAlias == "") return

        for (alias in Constants.APP_ACTIVITY_ALIAS){

            packageManager?.setComponentEnabledSetting(ComponentName(applicationContext.packageName, "${applicationContext.packageName}.$alias"),
                    if (alias.equals(activityAlias, true)) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP)
        }
    }

    /**
     * Case-insensitive lookup that returns the list's own spelling, so "BLUE" gives "Blue" if the
     * list holds "Blue". It returns "" when nothing matches, and callers treat "" as "no change".
     */
    private fun getAppAlias(name: String): String{

        for (alias in Constants.APP_ACTIVITY_ALIAS){
            if (alias.equals(name, true)){

                return alias
            }
        }

        return ""
    }
}
